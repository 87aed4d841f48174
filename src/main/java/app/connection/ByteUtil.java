package app.connection;

public abstract class ByteUtil
{
  /**
   * Searches data for pattern starting at start; returns the match position or -1.
   */
  public static int indexOfBytes(byte[] data, byte[] pattern, int start)
  {
    // Returns the first match at or after start. The first byte is tested before the inner loop,
    // which starts at 1.
    for (int i = start; i < data.length - pattern.length; i++)
    {
      if (data[i] != pattern[0])
        continue;
      mismatch:{
        int j = 1;
        while(j<pattern.length){
          if (data[(i + j)] != pattern[j])
            break mismatch;
          j++;
        }
        return i;
      }
    }
    return -1;
  }
}
