/*
 * Configurator that keeps two per-class registries, encoders and value writers, and hands both to
 * a new EncodingWriter each time an adapter from createAdapter writes an object. String, Boolean
 * and Date start with writers. Registering a class in one map removes it from the other, so each
 * class has at most one handler. The fallback encoder goes along too, and by default it throws an
 * EncodingException that names the type.
 */
package encoding;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import encoderconfig.Configurator;
import encoderconfig.EncoderModule;
import encoders.Base64Encoder;
import encoders.Encoder;
import encoders.EncodingException;
import encoders.LayoutIds;
import encoders.ViewIds;

/**
 * Collects per-type encoders and value writers and builds encoders
 * that write objects to a {@link Writer}.
 */
public final class ObjectEncoder implements Configurator {

    /**
     * Default fallback; it writes nothing and throws with the value's canonical class name.
     */
    private static final Encoder unsupportedTypeEncoder = (value, context) -> {
        throw new EncodingException(
                "Couldn't find encoder for type " + value.getClass().getCanonicalName());
    };

    /**
     * The built-in writers cast the context to LayoutIds and the value to the type they were
     * registered for.
     */
    private static final ViewIds stringWriter = (value, context) -> {
        ((LayoutIds) context).writeString((String) value);
    };

    private static final ViewIds booleanWriter = (value, context) -> {
        ((LayoutIds) context).writeBoolean((Boolean) value);
    };

    private static final DateWriter dateWriter = new DateWriter();

    private final Map<Class, Encoder> encoders = new HashMap<>();
    private final Map<Class, ViewIds> writers = new HashMap<>();

    /**
     * The adapter reads these fields at each write call, not when it is created, so a later
     * setIndent also affects existing adapters.
     */
    private Encoder fallbackEncoder = unsupportedTypeEncoder;
    private boolean indent = false;

    public ObjectEncoder() {
        registerWriter(String.class, stringWriter);
        registerWriter(Boolean.class, booleanWriter);
        registerWriter(Date.class, dateWriter);
    }

    /**
     * Creates a {@link Base64Encoder} that writes objects with the registered
     * encoders and writers.
     */
    public Base64Encoder createAdapter() {
        // Each write wraps out in a fresh EncodingWriter, encodes the object, then flushes before
        // returning.
        return new Base64Encoder() {
            @Override
            public void write(Object o, Writer out) throws IOException {
                EncodingWriter encodingWriter = new EncodingWriter(
                    out, encoders, writers, fallbackEncoder, indent);
                encodingWriter.encode(o, false);
                encodingWriter.flush();
            }
        };
    }

    /**
     * The module registers handlers on this instance, and order matters: a later registration for
     * the same class replaces an earlier one in either map.
     */
    public ObjectEncoder configure(EncoderModule builder) {
        builder.configure(this);
        return this;
    }

    public ObjectEncoder setIndent(boolean indent) {
        this.indent = indent;
        return this;
    }

    /**
     * Registers an {@link Encoder} for a type and drops any writer
     * registered for that type.
     */
    @Override
    public ObjectEncoder register(Class clazz, Encoder factory) {
        // Example: register(Date.class, e) removes the built-in dateWriter, so e handles Date
        // values from then on.
        encoders.put(clazz, factory);
        writers.remove(clazz);
        return this;
    }

    /**
     * Registers a {@link ViewIds} writer for a type and drops any encoder
     * registered for that type.
     */
    public ObjectEncoder registerWriter(Class clazz, ViewIds writer) {
        writers.put(clazz, writer);
        encoders.remove(clazz);
        return this;
    }

    /**
     * Formats a date as ISO-8601 UTC with milliseconds, so the epoch becomes
     * 1970-01-01T00:00:00.000Z; one static format instance is shared by every write.
     */
    private static final class DateWriter implements ViewIds {
        private static final DateFormat isoFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            // The pattern prints Z as a literal, so the zone must be UTC for the output to be
            // correct.
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void write(Object value, Object context) throws IOException {
            writeDate((Date) value, (LayoutIds) context);
        }

        public void writeDate(Date value, LayoutIds context) throws IOException {
            context.writeString(isoFormat.format(value));
        }
    }
}
