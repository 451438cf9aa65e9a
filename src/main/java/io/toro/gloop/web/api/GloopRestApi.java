/*
 * Wraps a RestApi definition so the web layer can read it with defaults filled in and link each
 * operation to the Gloop service that backs it. The constructor turns each declared path into a
 * Path. Each Path files its declared HTTP operations by method name, and each Operation builds
 * Parameter and Response views on demand. Operations, parameters and responses look up the backing
 * service through the shared GloopResolver on each call. Mapping errors therefore surface as
 * InvalidMappingException when a view is read, not when this object is built.
 */
package io.toro.gloop.web.api;

import io.toro.gloop.api.Api;
import io.toro.gloop.api.ApiAuthType;
import io.toro.gloop.api.rest.ExternalDocumentation;
import io.toro.gloop.api.rest.Info;
import io.toro.gloop.api.rest.MockData;
import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.api.rest.RestApi;
import io.toro.gloop.api.rest.Tag;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.pf4j.util.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.AntPathMatcher;

public final class GloopRestApi extends Api
{
	private final RestApi       api;
	private final GloopResolver resolver;

	/**
	 * One matcher, shared by every Path, joins the base path with each path pattern.
	 */
	private final AntPathMatcher pathMatcher;
	/**
	 * Built once in the constructor; a null path list from the RestApi becomes an empty list, so
	 * callers never see null.
	 */
	private final List<Path>      paths;

	public GloopRestApi (final RestApi api, final GloopResolver resolver)
	{
		this.api      = Objects.requireNonNull(api, "null RestApi");
		this.resolver = Objects.requireNonNull(resolver, "null GloopResolver");

		pathMatcher = new AntPathMatcher();

		if (api.getPaths() == null) {
			paths = Collections.emptyList();
		} else {
			paths =
				api.getPaths()
				   .stream()
				   .map(apiPath -> new Path(apiPath))
				   .collect(Collectors.toList());
		}
	}


	@Override
	public List<ApiAuthType> getAuthTypes() { return Collections.unmodifiableList(api.getAuthTypes()); }

	public String getBasePath() { return api.getBasePath(); }

	/**
	 * Returns an empty list for a null or empty declaration and a read-only view otherwise;
	 * getGroups, getProduces and getTags follow the same pattern.
	 */
	public List<String> getConsumes()
	{
		final List<String> consumes = api.getConsumes();

		if (consumes == null || consumes.isEmpty()) {
			return Collections.emptyList();
		}

		return Collections.unmodifiableList(consumes);
	}

	public ExternalDocumentation getDocumentation() { return api.getExternalDocumentation(); }

	@Override
	public List<String> getGroups()
	{
		final List<String> groups = api.getGroups();

		if (groups == null || groups.isEmpty()) {
			return Collections.emptyList();
		}

		return Collections.unmodifiableList(groups);
	}

	/**
	 * Sets defaults on the Info the RestApi returns, or on a new one when there is none: an empty
	 * title becomes "Title" and an empty version "1.0". The defaults are written into the object
	 * returned by the RestApi, not into a copy.
	 */
	public Info getInfo ()
	{
		Info info = api.getInfo();

		if (info == null) {
			info = new Info();
		}

		if (StringUtils.isNullOrEmpty(info.getTitle())) {
			info.setTitle("Title");
		}

		if (StringUtils.isNullOrEmpty(info.getVersion())) {
			info.setVersion("1.0");
		}

		return info;
	}


	public String getName() { return api.getName(); }

	public Collection<Path> getPaths() { return Collections.unmodifiableCollection(paths); }

	public List<String> getProduces()
	{
		final List<String> produces = api.getProduces();

		if (produces == null || produces.isEmpty()) {
			return Collections.emptyList();
		}

		return Collections.unmodifiableList(produces);
	}

	public List<Tag> getTags()
	{
		final List<Tag> tags = api.getTags();

		if (tags == null || tags.isEmpty()) {
			return Collections.emptyList();
		}

		return Collections.unmodifiableList(tags);
	}

	@Override
	public List<String> getUsers() { return Collections.unmodifiableList(api.getUsers()); }


	public String marshall() { return api.marshall(); }



	/**
	 * View of one declared path; its operations map holds an Operation for each HTTP method the
	 * path declares, keyed by the upper-case method name.
	 */
	public class Path
	{
		private final io.toro.gloop.api.rest.Path pathMeta;
		/**
		 * A HashMap, so getOperations returns operations in no fixed order.
		 */
		private final Map<String, Operation>      operations;

		public Path (final io.toro.gloop.api.rest.Path pathMeta)
		{
			this.pathMeta = pathMeta;
			operations    = new HashMap<>();

			// Only methods with a non-null definition get an entry, so the getter for an absent
			// method returns an empty Optional.
			if (pathMeta.getDelete() != null) {
				operations.put("DELETE", new Operation("DELETE", pathMeta.getDelete()));
			}

			if (pathMeta.getHead() != null) {
				operations.put("HEAD", new Operation("HEAD", pathMeta.getHead()));
			}

			if (pathMeta.getGet() != null) {
				operations.put("GET", new Operation("GET", pathMeta.getGet()));
			}

			if (pathMeta.getOptions() != null) {
				operations.put("OPTIONS", new Operation("OPTIONS", pathMeta.getOptions()));
			}

			if (pathMeta.getPatch() != null) {
				operations.put("PATCH", new Operation("PATCH", pathMeta.getPatch()));
			}

			if (pathMeta.getPost() != null) {
				operations.put("POST", new Operation("POST", pathMeta.getPost()));
			}

			if (pathMeta.getPut() != null) {
				operations.put("PUT", new Operation("PUT", pathMeta.getPut()));
			}

			if (pathMeta.getTrace() != null) {
				operations.put("TRACE", new Operation("TRACE", pathMeta.getTrace()));
			}
		}

		/**
		 * Joins the API base path and this path with AntPathMatcher.combine, e.g. base "/api" and
		 * path "/pets/{id}" give "/api/pets/{id}"; the value is recomputed on every call.
		 */
		public String getMergedPattern() { return pathMatcher.combine(api.getBasePath(), pathMeta.getPath()); }

		public String getPattern() { return pathMeta.getPath(); }

		public String getSummary() { return pathMeta.getSummary(); }

		public String getDescription() { return pathMeta.getDescription(); }

		public Optional<Operation> getDelete() { return Optional.ofNullable(operations.get("DELETE")); }

		public Optional<Operation> getHead() { return Optional.ofNullable(operations.get("HEAD")); }

		public Optional<Operation> getGet() { return Optional.ofNullable(operations.get("GET")); }

		public Optional<Operation> getOptions() { return Optional.ofNullable(operations.get("OPTIONS")); }

		public Optional<Operation> getPatch() { return Optional.ofNullable(operations.get("PATCH")); }

		public Optional<Operation> getPost() { return Optional.ofNullable(operations.get("POST")); }

		public Optional<Operation> getPut() { return Optional.ofNullable(operations.get("PUT")); }

		public Optional<Operation> getTrace() { return Optional.ofNullable(operations.get("TRACE")); }


		public Collection<Operation> getOperations() { return Collections.unmodifiableCollection(operations.values()); }



		/**
		 * View of one HTTP method on the enclosing path; as an inner class it reads the path, the
		 * API and the resolver of its enclosing objects.
		 */
		public class Operation
		{
			/**
			 * Text such as "GET /pets/{id}", used in the toString output of this operation and of
			 * its parameters and responses.
			 */
			private final String                        opHttpInfo;
			private final io.toro.gloop.api.rest.Operation opMeta;
			/**
			 * Extra responses added through addDefaultResponse; insertion order is kept, and
			 * getResponses lists them after the declared ones.
			 */
			private final Collection<Response>          defaultResponses;
			private final HttpMethod                    httpMethod;


			private Operation (final String httpMethod, final io.toro.gloop.api.rest.Operation meta)
			{
				// The Path constructor passes only the eight standard method names, so valueOf
				// finds a matching HttpMethod.
				this.httpMethod = HttpMethod.valueOf(httpMethod);
				this.opMeta     = meta;
				this.opHttpInfo = String.format("%s %s", httpMethod, pathMeta.getPath());

				defaultResponses = new LinkedHashSet<>();
			}


			public List<String> getConsumes()
			{
				final List<String> consumes = opMeta.getConsumes();

				if (consumes == null || consumes.isEmpty()) {
					return Collections.emptyList();
				}

				return Collections.unmodifiableList(consumes);
			}

			/**
			 * Operation types come first, then API-level types not already present. For example,
			 * operation ["application/json"] and API ["application/json", "application/xml"] give
			 * ["application/json", "application/xml"]. The result is a new mutable list.
			 */
			public List<String> getMergedConsumes()
			{
				final Set<String> consumes = new LinkedHashSet<>(getConsumes());

				consumes.addAll(GloopRestApi.this.getConsumes());

				return new ArrayList<>(consumes);
			}


			/**
			 * Wraps a new Parameter on each call; empty when the operation declares no body
			 * parameter.
			 */
			public Optional<Parameter> getBody ()
			{
				final OperationParameter param = opMeta.getBodyParameter();

				if (param == null) {
					return Optional.empty();
				}

				return Optional.of( new Parameter(param) );
			}


			public String getId() { return opMeta.getOperationId(); }

			/**
			 * Falls back to the backing service's comments when no description is declared, which
			 * resolves the service and can throw InvalidMappingException.
			 */
			public String getDescription()
			{
				final String description = opMeta.getDescription();

				if (StringUtils.isNullOrEmpty(description)) {
					return getService().getComments();
				}

				return description;
			}


			public ExternalDocumentation getDocumentation() { return opMeta.getExternalDocumentation(); }

			public HttpMethod getMethod() { return httpMethod; }

			/**
			 * Builds fresh Parameter wrappers on each call, in declared order.
			 */
			public Collection<Parameter> getParameters ()
			{
				final List<OperationParameter> parameters = opMeta.getParameters();

				if (parameters == null || parameters.isEmpty()) {
					return Collections.emptyList();
				}

				return parameters
					.stream()
					.map(parameter -> new Parameter(parameter))
					.collect(Collectors.toList());
			}

			public String getMergedPattern() { return Path.this.getMergedPattern(); }

			/**
			 * Same merge as getMergedConsumes, for produced types.
			 */
			public List<String> getMergedProduces ()
			{
				final Set<String> produces = new LinkedHashSet<>(getProduces());

				produces.addAll(GloopRestApi.this.getProduces());

				return new ArrayList<>(produces);
			}

			public List<String> getProduces ()
			{
				final List<String> produces = opMeta.getProduces();

				if (produces == null || produces.isEmpty()) {
					return Collections.emptyList();
				}

				return Collections.unmodifiableList(produces);
			}

			/**
			 * The given object becomes the response body as is, instead of being looked up in the
			 * service output.
			 */
			public void addDefaultResponse (final OperationResponse op, final GloopObject object)
			{
				defaultResponses.add( new DefaultResponse(op, object) );
			}

			/**
			 * Declared responses are wrapped in new Response objects on each call, then the
			 * default responses are appended; a null declared list counts as empty.
			 */
			public Collection<Response> getResponses ()
			{
				List<OperationResponse> responses = opMeta.getResponses();

				if (responses == null) {
					responses = Collections.emptyList();
				}

				final List<Response> results =
					responses
						.stream()
						.map(response -> new Response(response))
						.collect(Collectors.toList());

				results.addAll(defaultResponses);

				return Collections.unmodifiableCollection(results);
			}


			/**
			 * Resolves the service named by the operation location on every call, with no caching.
			 * A missing location and a resolver failure both become InvalidMappingException, the
			 * latter keeping the GloopException as its cause. Parameter and Response lookups go
			 * through here.
			 */
			public AbstractGloopService getService()
			{
				final String location = opMeta.getOperationLocation();

				if (StringUtils.isNullOrEmpty(location)) {
					final String message = "The location is required but is not declared";
					throw new InvalidMappingException(message);
				}

				try {
					return resolver.resolveService(location);

				} catch (GloopException ex) {
					final String message =
						String.format("The location '%s' does not resolve to a valid service", location);

					throw new InvalidMappingException(message, ex);
				}
			}

			/**
			 * Returns the raw location string without resolving it, so it does not throw.
			 */
			public String getServiceName() { return opMeta.getOperationLocation(); }

			public String getSummary() { return opMeta.getSummary(); }

			public Set<String> getTags() { return Collections.unmodifiableSet(opMeta.getTags()); }

			public boolean isDeprecated() { return opMeta.isDeprecated(); }

			public boolean isEnabled() { return opMeta.isEnabled(); }

			public boolean isMock() { return opMeta.isMock(); }


			@Override
			public String toString() { return "(" + api.getName() + ") " + opHttpInfo + " - " + getServiceName(); }



			/**
			 * Wraps one declared parameter; its field comes from the input model of the owning
			 * operation's service.
			 */
			public class Parameter
			{
				private final OperationParameter opParamMeta;

				public Parameter (final OperationParameter opParamMeta)
				{
					this.opParamMeta = Objects.requireNonNull(opParamMeta, "null OperationParameter");
				}


				/**
				 * Parses the owning operation's merged consume types; parseMediaTypes throws on a
				 * malformed entry.
				 */
				public List<MediaType> getAcceptedTypes()
				{
					return MediaType.parseMediaTypes( getMergedConsumes() );
				}


				/**
				 * Looks up the input property stored under the parameter name plus the "$Gloop"
				 * suffix, e.g. parameter "id" reads key "id$Gloop". A missing property raises
				 * InvalidMappingException.
				 */
				public GloopObject getField()
				{
					final AbstractGloopService service = getService();
					final GloopModel           input   = service.getInput();
					final String               name    = opParamMeta.getName();

					final GloopObject value = (GloopObject) input.get(name + "$Gloop");

					if (value == null) {
						throw new InvalidMappingException("Expecting an input property '" + name + "' on '" +
						                                  service.getName() + "', but got none");
					}

					return value;
				}


				/**
				 * A non-empty declared description wins; otherwise the input field's comments are
				 * used, so a missing field throws here just as in getField.
				 */
				public String getDescription()
				{
					final String desc = opParamMeta.getDescription();

					if (desc != null && ! desc.isEmpty()) {
						return desc;
					}

					final GloopObject body = getField();

					return body.getComments();
				}

				public String getName() { return opParamMeta.getName(); }

				public String getOwningService() { return getServiceName(); }

				public OperationParameterType getType() { return opParamMeta.getType(); }

				public boolean isDeprecated() { return opParamMeta.isDeprecated(); }

				@Override
				public String toString() {
					return String.format("(%s) %s - %s[input][%s]",
					                     api.getName(), opHttpInfo, getOwningService(), getName());
				}
			}


			/**
			 * Wraps one declared response; body and headers are resolved by name against the
			 * output model of the operation's service.
			 */
			public class Response
			{
				private final OperationResponse opResponseMeta;


				Response (final OperationResponse opResponseMeta)
				{
					this.opResponseMeta = Objects.requireNonNull(opResponseMeta, "null OperationResponse");
				}


				/**
				 * Empty when no body name is declared; otherwise reads output key name + "$Gloop"
				 * and throws InvalidMappingException if that key is absent.
				 */
				public Optional<GloopObject> getBody()
				{
					final String name = opResponseMeta.getBody();

					if (name == null || name.isEmpty()) {
						return Optional.empty();
					}

					final AbstractGloopService service = getService();
					final GloopModel           output  = service.getOutput();
					final GloopObject value = (GloopObject) output.get(name + "$Gloop");

					if (value == null) {
						throw new InvalidMappingException("Expecting an output property '" + name +
						                                  "' on '" + service.getName() + "', but got none");
					}

					return Optional.of(value);
				}


				/**
				 * Without body mock data a MirrorMockedBody is returned, which renders the
				 * reference object it is given.
				 */
				public MockedBody getMockedBody()
				{
					final MockData md = opResponseMeta.getResponseBodyMockData();

					if (md == null) {
						return new MockedBody.MirrorMockedBody();
					}

					return mockedBodyFrom(md);
				}

				public int getCode() { return opResponseMeta.getCode(); }

				/**
				 * Order of choice: a non-empty declared description, else the body's comments when
				 * a body is declared and has comments, else the declared value, or "" when it is
				 * null. Resolving the body can throw InvalidMappingException.
				 */
				public String getDescription()
				{
					final String description = opResponseMeta.getDescription();

					if (description == null || description.isEmpty()) {

						final Optional<String> comments = getBody().map(GloopObject::getComments);

						if (comments.isPresent()) {
							return comments.get();
						}
					}

					return (description == null) ? "" : description;
				}


				/**
				 * Same lookup as getBody, but the property must be a GloopModel; the error names
				 * the class actually found, or "none" when the key is absent.
				 */
				public Optional<GloopModel> getHeaders()
				{
					final String name = opResponseMeta.getHeaders();

					if (name == null || name.isEmpty()) {
						return Optional.empty();
					}

					final AbstractGloopService service = getService();
					final GloopModel           output  = service.getOutput();
					final GloopObject          prop    = (GloopObject) output.get(name + "$Gloop");

					if ( ! (prop instanceof GloopModel) ) {

						String thisInstead = "none";

						if (prop != null) {
							thisInstead = prop.getClass().getName();
						}

						final String message = "Expecting an output property '" + name + "' " +
						                       "of type GloopModel on '" + service.getName() + "', " +
						                       "but got: " + thisInstead;

						throw new InvalidMappingException(message);
					}

					return Optional.of( (GloopModel) prop );
				}


				/**
				 * Unlike getMockedBody, missing headers mock data gives an empty Optional rather
				 * than a mirror.
				 */
				public Optional<MockedHeader> getMockedHeaders()
				{
					final MockData md = opResponseMeta.getHeadersMockData();

					if (md == null) {
						return Optional.empty();
					}

					return Optional.of( mockedHeaderFrom(md) );
				}


				public String getOperationId() { return Operation.this.getId(); }

				public String getOwningService() { return getServiceName(); }

				public List<MediaType> getProducedTypes()
				{
					return MediaType.parseMediaTypes( getMergedProduces() );
				}


				@Override
				public String toString()
				{
					return String.format("(%s) %s - %s[output][%s]",
					                     api.getName(), opHttpInfo, getOwningService(), opResponseMeta.getBody());
				}


				/**
				 * Picks the MockedBody subtype for the mock data type; the Gloovy variant also
				 * receives the raw operation and response definitions.
				 */
				private MockedBody mockedBodyFrom(final MockData data)
				{
					final MockData.MockDataType type = data.getMockDataType();

					switch (type) {
						case JSON:     return new MockedBody.JsonMockedBody(data);
						case XML:      return new MockedBody.XmlMockedBody(data);
						case YAML:     return new MockedBody.YamlMockedBody(data);
						case TEXT:     return new MockedBody.TextMockedBody(data);
						case GLOOVY:  return new MockedBody.GloovyMockedBody(data, Operation.this.opMeta, opResponseMeta);
						case RANDOMIZE: return new MockedBody.RandomizedMockBody(data);

						default:       throw new UnsupportedOperationException("Unexpected type: " + type);
					}
				}


				/**
				 * Chooses among the MockedHeader types the same way mockedBodyFrom chooses body
				 * types.
				 */
				private MockedHeader mockedHeaderFrom (final MockData data)
				{
					final MockData.MockDataType type = data.getMockDataType();

					switch (type) {
						case JSON:      return new MockedHeader.JsonMockedHeader(data);
						case XML:       return new MockedHeader.XmlMockedHeader(data);
						case YAML:      return new MockedHeader.YamlMockedHeader(data);
						case TEXT:      return new MockedHeader.TextMockedHeader(data);
						case GLOOVY:    return new MockedHeader.GloovyMockedHeader(data, Operation.this.opMeta, opResponseMeta);
						case RANDOMIZE: return new MockedHeader.RandomizedMockHeader(data);

						default: throw new UnsupportedOperationException("Unexpected type: " + type);
					}
				}
			}


			/**
			 * Response whose body is supplied directly; code, description text, mocks and headers
			 * still come from its OperationResponse. getDescription falls back to this body's
			 * comments, because it calls the overridden getBody.
			 */
			public class DefaultResponse
				extends GloopRestApi.Path.Operation.Response
			{
				private final GloopObject body;

				DefaultResponse (final OperationResponse opResponseMeta,
				                 final GloopObject body)
				{
					super(opResponseMeta);

					this.body = body;
				}

				/**
				 * A null body yields an empty Optional, and the service output is never consulted.
				 */
				@Override
				public Optional<GloopObject> getBody() { return Optional.ofNullable(body); }
			}
		}
	}
}
