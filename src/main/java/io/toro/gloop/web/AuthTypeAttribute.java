/*
 * Wraps an API authentication type as a Spring Security config attribute, readable as the type or
 * as its string.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.ApiAuthType;

import java.util.Objects;

import org.springframework.security.access.ConfigAttribute;

/**
 * Security configuration attribute carrying an API authentication type.
 */
public final class AuthTypeAttribute
    implements ConfigAttribute {

  private final ApiAuthType authType;

  public AuthTypeAttribute(ApiAuthType authType) {
    // Null is refused here, so getAttribute never dereferences null.
    this.authType = Objects.requireNonNull(authType, "authType is null");
  }

  @Override
  public String getAttribute() {
    return authType.toString();
  }

  public ApiAuthType getAuthType() {
    return authType;
  }

}
