// Stand-in for the engine's WSDL generator (stubs/): the engine itself can't be had here.
package io.toro.gloop.soap;

import io.toro.gloop.api.soap.SoapApi;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.AbstractGloopService;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a WSDL 1.1 document for a SOAP API: a document/literal SOAP 1.1 binding with one
 * operation per service, whose input element is the service's simple name and output element that
 * name plus "Output", typed from the service's input and output models.
 */
public final class GloopServicesToWSDL {

    private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";
    private static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final Map<String, String> XSD_TYPES = Map.of("string", "xsd:string", "char", "xsd:string",
            "boolean", "xsd:boolean", "integer", "xsd:int", "long", "xsd:long", "float", "xsd:float",
            "double", "xsd:double", "biginteger", "xsd:integer", "date", "xsd:dateTime", "bytearray", "xsd:base64Binary");

    private final SoapApi api;

    public GloopServicesToWSDL(SoapApi api) {
        this.api = api;
    }

    public String getWsdl(String address, List<AbstractGloopService> services, String documentation) throws Exception {
        String name = api.getName();
        String targetNamespace = "urn:" + name;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();

        Element definitions = wsdl(doc, "definitions", "name", name);
        definitions.setAttribute("targetNamespace", targetNamespace);
        definitions.setAttribute("xmlns:tns", targetNamespace);
        definitions.setAttribute("xmlns:soap", SOAP);
        definitions.setAttribute("xmlns:xsd", XSD);
        doc.appendChild(definitions);
        if (documentation != null) definitions.appendChild(wsdl(doc, "documentation")).setTextContent(documentation);

        Element schema = doc.createElementNS(XSD, "xsd:schema");
        schema.setAttribute("targetNamespace", targetNamespace);
        schema.setAttribute("elementFormDefault", "unqualified");
        definitions.appendChild(wsdl(doc, "types")).appendChild(schema);

        Element portType = wsdl(doc, "portType", "name", name + "PortType");
        Element binding = wsdl(doc, "binding", "name", name + "Binding");
        binding.setAttribute("type", "tns:" + name + "PortType");
        Element soapBinding = doc.createElementNS(SOAP, "soap:binding");
        soapBinding.setAttribute("style", "document");
        soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
        binding.appendChild(soapBinding);

        for (AbstractGloopService service : services) {
            String operation = service.getSimpleName();
            schema.appendChild(element(doc, operation, service.getInput()));
            schema.appendChild(element(doc, operation + "Output", service.getOutput()));
            definitions.appendChild(message(doc, operation + "Request", operation));
            definitions.appendChild(message(doc, operation + "Response", operation + "Output"));

            Element abstractOperation = wsdl(doc, "operation", "name", operation);
            portType.appendChild(abstractOperation);
            abstractOperation.appendChild(wsdl(doc, "input", "message", "tns:" + operation + "Request"));
            abstractOperation.appendChild(wsdl(doc, "output", "message", "tns:" + operation + "Response"));

            Element boundOperation = wsdl(doc, "operation", "name", operation);
            Element soapOperation = doc.createElementNS(SOAP, "soap:operation");
            soapOperation.setAttribute("soapAction", service.getName());
            boundOperation.appendChild(soapOperation);
            for (String direction : new String[] { "input", "output" }) {
                Element body = doc.createElementNS(SOAP, "soap:body");
                body.setAttribute("use", "literal");
                boundOperation.appendChild(wsdl(doc, direction)).appendChild(body);
            }
            binding.appendChild(boundOperation);
        }
        definitions.appendChild(portType);
        definitions.appendChild(binding);

        Element port = wsdl(doc, "port", "name", name + "Port");
        port.setAttribute("binding", "tns:" + name + "Binding");
        Element soapAddress = doc.createElementNS(SOAP, "soap:address");
        soapAddress.setAttribute("location", address);
        port.appendChild(soapAddress);
        definitions.appendChild(wsdl(doc, "service", "name", name + "Service")).appendChild(port);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private static Element wsdl(Document doc, String name, String... attribute) {
        Element element = doc.createElementNS(WSDL, "wsdl:" + name);
        if (attribute.length == 2) element.setAttribute(attribute[0], attribute[1]);
        return element;
    }

    private static Element message(Document doc, String name, String element) {
        Element message = wsdl(doc, "message", "name", name);
        Element part = wsdl(doc, "part", "name", "parameters");
        part.setAttribute("element", "tns:" + element);
        message.appendChild(part);
        return message;
    }

    /** An xsd:element for a property; a model becomes a sequence of its properties. */
    private static Element element(Document doc, String name, GloopObject<?> property) {
        Element element = doc.createElementNS(XSD, "xsd:element");
        element.setAttribute("name", name);
        if (property instanceof GloopModel) {
            Element sequence = doc.createElementNS(XSD, "xsd:sequence");
            for (GloopObject<?> child : ((GloopModel) property).getGloopProperties()) {
                Element childElement = element(doc, child.getAlias(), child);
                if (!child.isRequired()) childElement.setAttribute("minOccurs", "0");
                if (child.isArray()) childElement.setAttribute("maxOccurs", "unbounded");
                sequence.appendChild(childElement);
            }
            element.appendChild(doc.createElementNS(XSD, "xsd:complexType")).appendChild(sequence);
        } else {
            element.setAttribute("type", XSD_TYPES.getOrDefault(property.getType(), "xsd:anyType"));
        }
        return element;
    }
}
