// Stand-in for the sign-in service that issues and checks Bearer tokens (stubs/): no such service can be had here.
package signin;

import java.io.IOException;
import java.util.function.Function;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Signs in the caller whose "Authorization: Bearer" token names a known user; an unknown token
 * leaves the caller anonymous.
 */
public final class BearerTokenSignInFilter extends OncePerRequestFilter {

    private static final String PREFIX = "bearer ";

    private final Function<String, UserDetails> usersByToken;

    public BearerTokenSignInFilter(Function<String, UserDetails> usersByToken) {
        this.usersByToken = usersByToken;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        if (header != null && header.toLowerCase().startsWith(PREFIX)) {
            UserDetails user = usersByToken.apply(header.substring(PREFIX.length()).trim());
            if (user != null) {
                SecurityContextHolder.getContext().setAuthentication(
                        new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
            }
        }
        chain.doFilter(request, response);
    }
}
