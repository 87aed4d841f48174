/*
 * Maps an integer parser type code to a new StreamParser: 4096 gives PcmParser, 4097 UlawParser,
 * 4099 WavParser, and any other code returns null.
 */
package norrivio;

import android.util.Log;

public abstract class ParserFactory {
    public static StreamParser create(int type) {
        Log.i("StreamParserFactory", "parserType = " + type);
        if (type == 4096) {
            return new PcmParser();
        }
        if (type == 4097) {
            return new UlawParser();
        }
        if (type != 4099) {
            return null;
        }
        return new WavParser();
    }
}
