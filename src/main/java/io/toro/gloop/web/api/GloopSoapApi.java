/*
 * Wraps a SoapApi definition and resolves each declared operation name to its Gloop service
 * through the GloopResolver; the remaining getters pass values through, mostly as read-only lists.
 */
package io.toro.gloop.web.api;

import io.toro.gloop.api.ApiAuthType;
import io.toro.gloop.api.soap.SoapApi;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class GloopSoapApi
{
	private final SoapApi api;
	private final GloopResolver resolver;

	public GloopSoapApi (final SoapApi api, final GloopResolver resolver)
	{
		this.api = Objects.requireNonNull(api, "null RestApi");
		this.resolver = Objects.requireNonNull(resolver, "null GloopResolver");
	}

	public List<ApiAuthType> getAuthTypes() { return Collections.unmodifiableList(api.getAuthTypes()); }

	public String getDocumentation() { return api.getDocumentation(); }

	public List<String> getGroups() { return Collections.unmodifiableList(api.getGroups()); }

	public String getName() { return api.getName(); }

	/**
	 * Resolves names in declared order on every call. The first unresolvable name aborts with
	 * InvalidMappingException naming the service and the API, keeping the GloopException as its
	 * cause. The returned list is a new mutable list.
	 */
	public Collection<AbstractGloopService> getOperations ()
	{
		final List<String> ops = api.getOperations();

		final List<AbstractGloopService> services = new ArrayList<>(ops.size());
		for (String op : ops)
		{
			try
			{
				final AbstractGloopService service = resolver.resolveService(op);
				services.add(service);
			}
			catch (GloopException e)
			{
				throw new InvalidMappingException("The declared service '" + op + "' " +
						"of api '" + api.getName() + "' is unresolvable", e);
			}
		}

		return services;
	}

	public List<String> getUsers() { return Collections.unmodifiableList(api.getUsers()); }
}
