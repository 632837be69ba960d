/*
 * An LSInput that carries only a byte stream with its public and system ids, for returning schema
 * resources to a validator's resource resolver. Character stream, string data, base URI and
 * encoding always return null and their setters discard values, so the parser reads the bytes.
 */
package pelvidor.xmlpa;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * A schema resource handed to the validator as a byte stream.
 */
public class Input implements LSInput {

    private String publicId;
    private String systemId;
    private InputStream byteStream;

    public Input(String publicId, String systemId, InputStream byteStream) {
        this.publicId = publicId;
        this.systemId = systemId;
        this.byteStream = byteStream;
    }

    /**
     * Null here makes the parser fall through to the byte stream.
     */
    public Reader getCharacterStream() {
        return null;
    }

    public void setCharacterStream(Reader characterStream) {
    }

    /**
     * The stream is handed over as given; the caller opened it.
     */
    public InputStream getByteStream() {
        return byteStream;
    }

    public void setByteStream(InputStream byteStream) {
        this.byteStream = byteStream;
    }

    public String getStringData() {
        return null;
    }

    public void setStringData(String stringData) {
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getBaseURI() {
        return null;
    }

    public void setBaseURI(String baseURI) {
    }

    /**
     * With no encoding the parser detects it from the bytes themselves.
     */
    public String getEncoding() {
        return null;
    }

    public void setEncoding(String encoding) {
    }

    /**
     * Always false: the text is not declared certified.
     */
    public boolean getCertifiedText() {
        return false;
    }

    public void setCertifiedText(boolean certifiedText) {
    }
}
