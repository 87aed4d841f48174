/*
 * Turns a received byte payload such as "a=1;b=2\n" into a key/value map. Newlines are removed,
 * the text is split on semicolons, and only pieces holding exactly one key and one value are kept.
 */
package app.ble;

import android.util.Log;

import java.util.HashMap;

public abstract class BleParser  {
    public static HashMap parse(byte[] data)  {
        HashMap result = new HashMap();
        // Decodes with the platform default charset.
        String receive_data = new String(data).replace("\n", "");
        String[] receive_data_array = receive_data.split(";");
        Log.i("BLEParser", "parse data = " + receive_data);
        int data_length = receive_data_array.length;
        try {
            for (int x = 0; x < data_length; x++) {
                String d = receive_data_array[x];

                if (d.contains("=")) {
                    String[] data_array = d.split("=");
                    // Pieces like "x=1=2" (three parts) or "k=" (split drops the trailing empty
                    // value) are skipped. A repeated key keeps its last value.
                    if (data_array.length == 2)
                        result.put(data_array[0], data_array[1]);
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }
}
