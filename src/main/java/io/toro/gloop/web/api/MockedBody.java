/*
 * Produces mock response bodies as strings. Each subtype turns the configured mock data, or a
 * reference GloopObject, into an object through serialize, and forType renders that object for the
 * requested media type. The raw text and Gloovy subtypes replace forType entirely. GloopRestApi
 * responses create instances according to the mock data type.
 */
package io.toro.gloop.web.api;

import io.toro.gloop.api.rest.MockData;
import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.StepUtils;
import io.toro.gloop.web.MockOperationGloopService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.http.MediaType;

public abstract class MockedBody
{
	/**
	 * Null for MirrorMockedBody, as isNull reports.
	 */
	final MockData meta;

	MockedBody (final MockData meta) { this.meta = meta; }


	abstract GloopObject serialize (GloopObject ref, String content);


	public boolean isNull() { return meta == null; }

	public String forType (final GloopObject ref, final MediaType type)
	{
		if (type == null) {
			throw new IllegalArgumentException("null MediaType");
		}

		String data = "";
		if (meta != null) {
			data = meta.getMockData();

			if (MediaType.TEXT_PLAIN.isCompatibleWith(type)) {
				return meta.getMockData();
			}
		}

		final GloopObject obj = serialize(ref, data);
		if (obj == null) return null;

		if (MediaType.APPLICATION_JSON.isCompatibleWith(type)) {
			return obj.asJson(true, false);

		} else if (MediaType.APPLICATION_XML.isCompatibleWith(type)) {
			return obj.asXml(true, null, true, true);

		} else if (MediaType.parseMediaType("application/x-yaml").isCompatibleWith(type)) {
			return obj.asYaml(true, false);
		}

		return null;
	}


	static final class GloovyMockedBody
		extends MockedBody
	{
		private final OperationResponse response;
		private final Operation operation;

		GloovyMockedBody(final MockData meta,
		                 final Operation opMeta,
		                 final OperationResponse response) {
			super(meta);

			this.operation = opMeta;
			this.response = response;
		}


		@Override
		GloopObject serialize(final GloopObject ref, final String content) { return null; }

		/**
		 * Ignores the media type and serialize. The mock data goes to StepUtils.eval with the
		 * reference object, response and operation bound as "object", "operationResponse" and
		 * "operation". The string form of the result is returned, or null when there is no result.
		 */
		@Override
		public String forType(final GloopObject ref, final MediaType type) {

			final Map<String, Object> map = new HashMap<>();
			map.put("object",ref);
			map.put("operationResponse",response);
			map.put("operation",operation);
			Object result = StepUtils.eval(map, meta.getMockData());

			if (result != null) {
				return result.toString();
			}
			return null;
		}
	}

	static final class JsonMockedBody
		extends MockedBody
	{
		JsonMockedBody (final MockData meta) { super(meta); }

		@Override
		GloopObject serialize (final GloopObject ref, final String content)
		{
			return GloopObject.fromJson(content);
		}
	}

	static final class MirrorMockedBody
		extends MockedBody
	{
		MirrorMockedBody () { super(null); }

		@Override
		GloopObject serialize (final GloopObject ref, final String content) { return ref; }
	}

	static final class RandomizedMockBody
			extends MockedBody
	{
		RandomizedMockBody (final MockData meta) { super(meta); }

		/**
		 * Fills the reference object with random values in place and returns that same object, so
		 * the caller's object is changed; the mock content is not read.
		 */
		@Override
		GloopObject serialize (final GloopObject ref, final String content)
		{
			MockOperationGloopService.populateGloopObjectValueWithRandom(ref,new HashSet<>());
			return ref;
		}
	}


	static final class TextMockedBody
		extends MockedBody
	{
		TextMockedBody(final MockData meta) { super(meta); }

		@Override
		GloopObject serialize(final GloopObject ref, final String content) { return null; }

		/**
		 * Returns the mock data for every media type, skipping serialization.
		 */
		@Override
		public String forType(final GloopObject ref, final MediaType type) { return meta.getMockData(); }
	}


	static final class XmlMockedBody
		extends MockedBody
	{
		XmlMockedBody(final MockData meta) { super(meta); }

		@Override
		GloopObject serialize(final GloopObject ref, final String content) {
			return GloopObject.fromXml(content);
		}
	}


	static final class YamlMockedBody
		extends MockedBody
	{
		YamlMockedBody(final MockData meta) { super(meta); }

		@Override
		GloopObject serialize(final GloopObject ref, final String content) {
			return GloopObject.fromYaml(content);
		}
	}
}
