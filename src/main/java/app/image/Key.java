package app.image;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Encode and receive unique encoded object */
public interface Key {

    /**
     * Uses UTF-8 to encode the string given
     */
    Charset CHARSET = Charset.forName("UTF-8");

    void updateDigest(MessageDigest messageDigest);

    @Override
    boolean equals(Object o);

    @Override
    int hashCode();
}
