/*
 * Boots a servlet stack from one YAML file. start reads Settings and registers them as the
 * "settings" bean. Embedded Tomcat's context initializer then refreshes this Spring configuration
 * and installs the DispatcherServlet and the Spring Security filter proxy. The @Bean methods build
 * the ordered REST, ad hoc and SOAP handler mappings, give the first three one shared security
 * interceptor, and register the configured APIs and services once every singleton exists. Users
 * from the settings feed both Basic authentication and the Bearer token filter, and their USER_
 * and GROUP_ authorities drive the per-operation voters.
 */
package io.toro.gloop.web;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.rometools.rome.feed.synd.SyndFeed;

import io.toro.gloop.api.rest.RestApi;
import io.toro.gloop.api.soap.SoapApi;
import io.toro.gloop.engine.GloopExecutionContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRegistration;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.handler.AbstractHandlerMapping;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;
import org.springframework.web.servlet.view.groovy.GroovyMarkupConfigurer;
import org.springframework.web.servlet.view.groovy.GroovyMarkupViewResolver;

import signin.BearerTokenSignInFilter;

/**
 * Starts the web layer from a YAML settings file: embedded Tomcat on the settings' port, Spring
 * Security's filter chain in front of a DispatcherServlet over this configuration, which creates
 * and joins the REST, ad hoc and SOAP mappings, their adapters, handlers, converters and security.
 */
@Configuration(proxyBeanMethods = false)
@EnableWebSecurity
public class GloopWebApplication {

  /**
   * These prefixes are shared by the authorities that User.details grants and by the metadata
   * source and voters in operationSecurityInterceptor. That is how an authority such as USER_ada
   * on one side matches the same attribute on the other.
   */
  static final String USER_PREFIX = "USER_";
  static final String GROUP_PREFIX = "GROUP_";

  public static void main(String[] args) throws Exception {
    // Exactly one argument, the settings path, is accepted. Anything else prints the usage line
    // and exits with status 2.
    if (args.length != 1) {
      System.err.println("Usage: GloopWebApplication <settings.yaml>");
      System.exit(2);
    }
    // await blocks the main thread until the server shuts down.
    start(Paths.get(args[0])).getServer().await();
  }

  /**
   * Starts the server and answers it once it listens; port 0 takes a free port. The views folder
   * is read relative to the settings file.
   */
  public static Tomcat start(Path settingsFile) throws Exception {
    final Settings settings = new YAMLMapper().readValue(settingsFile.toFile(), Settings.class);
    // A relative views path is resolved against the settings file's folder. With
    // /srv/app/settings.yaml and the default "views" this gives /srv/app/views, while an absolute
    // path is kept as it is.
    settings.views = settingsFile.toAbsolutePath().getParent().resolve(settings.views).toString();

    final AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
    // Registered as a ready singleton before refresh, so the @Bean methods below can take Settings
    // as a parameter.
    spring.addBeanFactoryPostProcessor(factory -> factory.registerSingleton("settings", settings));
    spring.register(GloopWebApplication.class);

    final Tomcat tomcat = new Tomcat();
    // Tomcat needs a writable base directory, so a fresh temporary one is created on every start.
    tomcat.setBaseDir(Files.createTempDirectory("gloop-web").toString());
    tomcat.setPort(settings.port);
    // getConnector creates the default connector on the configured port. Without this call the
    // server would not listen.
    tomcat.getConnector();
    // The root context path with no document base, since every request is served by the
    // dispatcher.
    final Context context = tomcat.addContext("", null);
    // Requests that name no charset, and the path variables that Spring decodes, are read as UTF-8.
    context.setRequestCharacterEncoding("UTF-8");
    context.addServletContainerInitializer((classes, servletContext) -> {
      // The servlet context must be set before refresh, because the web application context needs
      // it. Refresh therefore runs here, during Tomcat's context startup, and not directly in
      // start.
      spring.setServletContext(servletContext);
      spring.refresh();
      final ServletRegistration.Dynamic dispatcher =
          servletContext.addServlet("dispatcher", new DispatcherServlet(spring));
      dispatcher.setLoadOnStartup(1);
      // Mapped to "/" as the default servlet, so every path reaches the handler mappings.
      dispatcher.addMapping("/");
      // Without a multipart config the container does not parse multipart requests for
      // StandardServletMultipartResolver. The empty location uses the container's default
      // temporary folder.
      dispatcher.setMultipartConfig(new MultipartConfigElement(""));
      servletContext.addFilter("springSecurityFilterChain", new DelegatingFilterProxy("springSecurityFilterChain", spring))
                    .addMappingForUrlPatterns(null, false, "/*");
    }, null);
    tomcat.start();
    // tomcat.start does not throw when the context fails to start. So the state is checked here,
    // and the server is stopped before the failure is reported.
    if (!context.getState().isAvailable()) {
      tomcat.stop();
      throw new IllegalStateException("The web layer did not start from '" + settingsFile + "': see the log");
    }
    return tomcat;
  }

  @Bean
  GloopRestOperationHandlerMapping restOperationHandlerMapping(Settings settings,
                                                               GloopOperationSecurityInterceptor security) {
    // Order 0 means REST operations are matched before any other mapping. Each mapping gets its
    // own classpath resolver.
    return ordered(new GloopRestOperationHandlerMapping(settings.restBasePath, new GloopClasspathServiceResolver()), 0, security);
  }

  @Bean
  GloopAdhocRestHandlerMapping adhocRestHandlerMapping(Settings settings, GloopOperationSecurityInterceptor security) {
    // Order 1 means ad hoc services are asked after the REST operations and before SOAP.
    return ordered(new GloopAdhocRestHandlerMapping(settings.adhocBasePath), 1, security);
  }

  @Bean
  GloopSoapOperationHandlerMapping soapOperationHandlerMapping(Settings settings,
                                                               GloopOperationSecurityInterceptor security) {
    return ordered(new GloopSoapOperationHandlerMapping(settings.soapBasePath, new GloopClasspathServiceResolver()), 2, security);
  }

  @Bean
  GloopSoapOperationNotFoundHandlerMapping soapOperationNotFoundHandlerMapping(Settings settings) {
    // Order 3 and no security interceptor: this mapping only catches SOAP paths that no operation
    // matched.
    return ordered(new GloopSoapOperationNotFoundHandlerMapping(settings.soapBasePath), 3);
  }

  /** Mappings are asked in their order: REST, ad hoc, SOAP, and last the SOAP catch-all. */
  private static <M extends AbstractHandlerMapping> M ordered(M mapping, int order, Object... interceptors) {
    mapping.setOrder(order);
    mapping.setInterceptors(interceptors);
    return mapping;
  }

  /** Registers each API and ad hoc service once the mappings are ready. */
  @Bean
  SmartInitializingSingleton registrations(Settings settings,
                                           GloopRestOperationHandlerMapping rest,
                                           GloopSoapOperationHandlerMapping soap,
                                           GloopAdhocRestHandlerMapping adhoc) {
    // SmartInitializingSingleton runs after all singletons are created, so the registrations here
    // see fully built mappings and interceptors.
    return () -> {
      settings.restApis.forEach(api -> rest.register(api.getName(), api));
      settings.soapApis.forEach(api -> soap.register(api.getName(), api));
      final GloopServiceResolver resolver = new GloopClasspathServiceResolver();
      // Each ad hoc name is resolved to a classpath service and registered under that same name.
      settings.adhocServices.forEach(name -> adhoc.register(name, resolver.resolve(name)));
    };
  }

  @Bean
  GloopRestOperationHandlerAdapter restOperationHandlerAdapter() {
    // One converter list is shared by the non-model and model output handlers, so both negotiate
    // and write with the same converters in the same order.
    final List<HttpMessageConverter<?>> converters = List.of(
        new ByteArrayHttpMessageConverter(),
        new StringHttpMessageConverter(),
        new GloopJsonHttpMessageConverter(),
        new GloopXmlHttpMessageConverter(),
        new GloopYamlHttpMessageConverter());
    // The same instance serves both as an output handler and as the model handler's media-type
    // negotiation.
    final GloopRestOperationNonModelOutputHandler nonModel =
        new GloopRestOperationNonModelOutputHandler(new ContentNegotiationManager(), converters);

    final GloopRestOperationHandlerAdapter adapter = new GloopRestOperationHandlerAdapter();
    // Operations are mapped for every HTTP method, so none is refused here.
    adapter.setSupportedMethods((String[]) null);
    // Sets the attribute name under which the execution context is kept, here the context class's
    // full name.
    adapter.setExecutionContextAttributeName(GloopExecutionContext.class.getName());
    adapter.setInputHandlers(List.of(
        new GloopRestOperationPathInputHandler(),
        new GloopRestOperationQueryParametersInputHandler(),
        new GloopRestOperationHeaderInputHandler(),
        new GloopRestOperationCookieInputHandler(),
        new GloopRestOperationFormInputHandler(),
        new GloopRestOperationBodyInputHandler(),
        new GloopRestOperationSessionInputHandler(),
        new GloopRestOperationAttributeInputHandler(),
        new GloopRestOperationRequestResponseInputHandler(),
        new GloopRestOperationRequestSpecificInputHandler(),
        new GloopXmlMetadataInputHandler()));
    // The model handler comes last, after the non-model handler it depends on for negotiation.
    adapter.setOutputHandlers(List.of(
        new GloopRestOperationAlreadyHandledOutputHandler(),
        new GloopRestOperationViewOutputHandler(),
        new GloopRestOperationNullOutputHandler(),
        new GloopRestOperationSyndFeedOutputHandler(SyndFeed.class.getName()),
        new GloopRestMultipartOutputHandler(GloopRestOperationFormInputHandler.MULTIPART_FILE_REFERENCE),
        nonModel,
        new GloopRestOperationModelOutputHandler(nonModel, converters)));
    return adapter;
  }

  /** Runs SOAP operations, and writes their failures as SOAP faults. */
  @Bean
  GloopSoapOperationHandlerAdapter soapOperationHandlerAdapter() {
    return new GloopSoapOperationHandlerAdapter();
  }

  /** Runs the WSDL handler. */
  @Bean
  RequestMappingHandlerAdapter requestMappingHandlerAdapter() {
    return new RequestMappingHandlerAdapter();
  }

  @Bean
  DefaultHandlerExceptionResolver defaultHandlerExceptionResolver() {
    // Turns Spring MVC's own exceptions, such as HttpMediaTypeNotAcceptableException, into their
    // HTTP status codes.
    return new DefaultHandlerExceptionResolver();
  }

  /**
   * The bean is registered under the name the DispatcherServlet looks up. Under any other name,
   * multipart requests would not be resolved.
   */
  @Bean(name = DispatcherServlet.MULTIPART_RESOLVER_BEAN_NAME)
  StandardServletMultipartResolver multipartResolver() {
    return new StandardServletMultipartResolver();
  }

  @Bean
  GroovyMarkupConfigurer groovyMarkupConfigurer(Settings settings) {
    final GroovyMarkupConfigurer configurer = new GroovyMarkupConfigurer();
    // Given as a file URI so that templates load from the views folder on disk, not from the
    // classpath.
    configurer.setResourceLoaderPath(Paths.get(settings.views).toUri().toString());
    return configurer;
  }

  @Bean
  GroovyMarkupViewResolver groovyMarkupViewResolver() {
    // No prefix and a .tpl suffix, so a view named items is looked up as items.tpl under the views
    // folder.
    return new GroovyMarkupViewResolver("", ".tpl");
  }

  /**
   * Access to an operation: its API's authentication schemes must admit the caller's, and the
   * caller must be one of its users or in one of its groups; an API that lists neither admits
   * every caller of its schemes.
   */
  @Bean
  GloopOperationSecurityInterceptor operationSecurityInterceptor(AuthenticationManager authenticationManager) {
    final GloopOperationSecurityMetadataSource source = new GloopOperationSecurityMetadataSource();
    // The source tags operation attributes with the same prefixes that the voters below recognise.
    source.setUserConfigPrefix(USER_PREFIX);
    source.setGroupConfigPrefix(GROUP_PREFIX);

    final RoleVoter userVoter = new RoleVoter();
    // Each RoleVoter votes only on attributes with its own prefix and abstains on all others, so
    // users and groups are judged separately.
    userVoter.setRolePrefix(USER_PREFIX);
    final RoleVoter groupVoter = new RoleVoter();
    groupVoter.setRolePrefix(GROUP_PREFIX);

    final AffirmativeBased usersAndGroups = new AffirmativeBased(List.<AccessDecisionVoter<?>>of(userVoter, groupVoter));
    // Any one granting vote admits the caller. When an operation lists no users or groups, both
    // voters abstain, and this setting lets the caller through.
    usersAndGroups.setAllowIfAllAbstainDecisions(true);

    final GloopOperationSecurityInterceptor interceptor = new GloopOperationSecurityInterceptor(source);
    interceptor.setAuthenticationManager(authenticationManager);
    // The authentication scheme check comes first, then the users and groups check.
    interceptor.setAccessDecisionManager(new ShortCircuitAccessDecisionManager(List.<AccessDecisionManager>of(
        new AffirmativeBased(List.<AccessDecisionVoter<?>>of(new GloopApiAuthenticationSchemeVoter())),
        usersAndGroups)));
    return interceptor;
  }

  @Bean
  AuthenticationManager authenticationManager(Settings settings) {
    final InMemoryUserDetailsManager users = new InMemoryUserDetailsManager();
    // createUser refuses a name that is already present, so a user listed twice stops the context
    // from starting.
    settings.users.forEach(user -> users.createUser(user.details()));
    final DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
    provider.setUserDetailsService(users);
    return new ProviderManager(provider);
  }

  /** Basic authentication over the settings' users, and Bearer tokens through the sign-in service. */
  @Bean
  SecurityFilterChain securityFilterChain(HttpSecurity http, Settings settings,
                                          AuthenticationManager authenticationManager) throws Exception {
    final Map<String, UserDetails> usersByToken = new HashMap<>();
    // Only users with a token are indexed. If two users share a token, the later one in the list
    // wins.
    settings.users.stream().filter(user -> user.token != null).forEach(user -> usersByToken.put(user.token, user.details()));
    // No HTTP session is created, so each request must carry its own credentials. The Bearer
    // filter runs before Basic and looks tokens up in this map, where an unknown token yields
    // null.
    return http.csrf().disable()
               .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
               .authenticationManager(authenticationManager)
               .httpBasic().and()
               .addFilterBefore(new BearerTokenSignInFilter(usersByToken::get), BasicAuthenticationFilter.class)
               .build();
  }

  /** The settings file. */
  public static final class Settings {
    /**
     * These defaults apply to any key that the YAML file leaves out.
     */
    public int port = 8080;
    public String restBasePath = "/api";
    public String soapBasePath = "/soap";
    public String adhocBasePath = "/adhoc";
    public List<User> users = new ArrayList<>();
    public List<RestApi> restApis = new ArrayList<>();
    public List<SoapApi> soapApis = new ArrayList<>();
    public List<String> adhocServices = new ArrayList<>();
    /**
     * Resolved against the settings file's folder in start.
     */
    public String views = "views";
  }

  /** A user of the settings: name, password, groups and a Bearer token. */
  public static final class User {
    public String name;
    public String password;
    public List<String> groups = new ArrayList<>();
    public String token;

    /** With a "USER_" authority for the user and a "GROUP_" one for each group. */
    UserDetails details() {
      final List<String> authorities = new ArrayList<>();
      // For example, a user ada in group staff gets the authorities USER_ada and GROUP_staff.
      authorities.add(USER_PREFIX + name);
      groups.forEach(group -> authorities.add(GROUP_PREFIX + group));
      // The {noop} prefix tells Spring Security's delegating password encoder that the password is
      // stored as given, with no hashing.
      return org.springframework.security.core.userdetails.User.withUsername(name)
          .password("{noop}" + password)
          .authorities(authorities.toArray(new String[0]))
          .build();
    }
  }
}
