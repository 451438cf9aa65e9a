// Stand-in for the engine's object converters (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.converter;

import com.rometools.rome.feed.synd.SyndContentImpl;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndEntryImpl;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndFeedImpl;

import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Converts a model to a ROME SyndFeed (title, link, description, author, feedType and entries of
 * title, link, description, author, publishedDate), a model to a MultipartFile (name,
 * originalFilename, contentType, bytes), and a MultipartFile back to such a model.
 */
public final class GloopObjectConverterManager {

    private GloopObjectConverterManager() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object source, Class<T> type) {
        if (type.isInstance(source)) return (T) source;
        if (source instanceof GloopModel && type == SyndFeed.class) return (T) toFeed((GloopModel) source);
        if (source instanceof GloopModel && type == MultipartFile.class) return (T) toFile((GloopModel) source);
        if (source instanceof MultipartFile && type == GloopModel.class) return (T) toModel((MultipartFile) source);
        throw new IllegalArgumentException("No converter from " + (source == null ? "null" : source.getClass().getName())
                + " to " + type.getName());
    }

    private static SyndFeed toFeed(GloopModel model) {
        SyndFeed feed = new SyndFeedImpl();
        feed.setFeedType(text(model, "feedType"));
        feed.setTitle(text(model, "title"));
        feed.setLink(text(model, "link"));
        feed.setDescription(text(model, "description"));
        feed.setAuthor(text(model, "author"));
        List<SyndEntry> entries = new ArrayList<>();
        Object items = model.get("entries");
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                GloopModel entryModel = (GloopModel) item;
                SyndEntry entry = new SyndEntryImpl();
                entry.setTitle(text(entryModel, "title"));
                entry.setLink(text(entryModel, "link"));
                entry.setAuthor(text(entryModel, "author"));
                if (entryModel.get("publishedDate") instanceof Date) entry.setPublishedDate((Date) entryModel.get("publishedDate"));
                if (text(entryModel, "description") != null) {
                    SyndContentImpl description = new SyndContentImpl();
                    description.setType("text/plain");
                    description.setValue(text(entryModel, "description"));
                    entry.setDescription(description);
                }
                entries.add(entry);
            }
        }
        feed.setEntries(entries);
        return feed;
    }

    private static MultipartFile toFile(GloopModel model) {
        Object bytes = model.get("bytes");
        GloopByteArray content = new GloopByteArray("bytes");
        content.setValue(bytes);
        return new ModelMultipartFile(text(model, "name"), text(model, "originalFilename"), text(model, "contentType"),
                content.getValue() == null ? new byte[0] : (byte[]) content.getValue());
    }

    private static GloopModel toModel(MultipartFile file) {
        GloopModel model = new GloopModel(file.getName());
        model.addChild(new GloopString("name", file.getName()));
        model.addChild(new GloopString("originalFilename", file.getOriginalFilename()));
        model.addChild(new GloopString("contentType", file.getContentType()));
        GloopByteArray bytes = new GloopByteArray("bytes");
        try {
            bytes.setValue(file.getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        model.addChild(bytes);
        return model;
    }

    private static String text(GloopModel model, String name) {
        Object value = model.get(name);
        return value == null ? null : value.toString();
    }

    private static final class ModelMultipartFile implements MultipartFile {

        private final String name;
        private final String originalFilename;
        private final String contentType;
        private final byte[] bytes;

        ModelMultipartFile(String name, String originalFilename, String contentType, byte[] bytes) {
            this.name = name;
            this.originalFilename = originalFilename;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        @Override public String getName() { return name; }

        @Override public String getOriginalFilename() { return originalFilename; }

        @Override public String getContentType() { return contentType; }

        @Override public boolean isEmpty() { return bytes.length == 0; }

        @Override public long getSize() { return bytes.length; }

        @Override public byte[] getBytes() { return bytes; }

        @Override public InputStream getInputStream() { return new ByteArrayInputStream(bytes); }

        @Override public void transferTo(File dest) throws IOException { Files.write(dest.toPath(), bytes); }
    }
}
