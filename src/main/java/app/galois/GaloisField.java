/*
 * Arithmetic in a finite field of size elements with characteristic 2. Addition and subtraction
 * are both XOR, while multiplication, inverse and log go through exp and log tables built lazily
 * on first use. GaloisPoly depends on this class for coefficient arithmetic and for the shared
 * zero and one polynomials. size must be a power of two, because reduction masks with size - 1.
 */
package app.galois;

public final class GaloisField
{
  public static final GaloisField FIELD_4201_4096 = new GaloisField(4201, 4096, 1);
  public static final GaloisField FIELD_1033_1024 = new GaloisField(1033, 1024, 1);
  public static final GaloisField FIELD_67_64 = new GaloisField(67, 64, 1);
  public static final GaloisField FIELD_19_16 = new GaloisField(19, 16, 1);
  public static final GaloisField FIELD_285_256 = new GaloisField(285, 256, 0);
  public static final GaloisField FIELD_301_256 = new GaloisField(301, 256, 1);
  /**
   * The static block at the end runs after all the constants above, so these two aliases are never
   * null.
   */
  public static final GaloisField DEFAULT_FIELD;
  public static final GaloisField ALT_DEFAULT_FIELD;
  private int[] expTable;
  private int[] logTable;
  private GaloisPoly zeroPoly;
  private GaloisPoly onePoly;
  private boolean initialized = false;
  private final int primitive;
  private final int size;
  private final int generatorBase;

  /**
   * Except when size is not positive, the tables are built later by ensureInitialized on the first
   * arithmetic call.
   */
  public GaloisField(int primitive, int size, int b)
  {
    this.primitive = primitive;
    this.size = size;
    generatorBase = b;

    if (size <= 0)
      initialize();
  }

  static int addOrSubtract(int paramInt1, int paramInt2)
  {
    int i = paramInt1 ^ paramInt2;
    return i;
  }

  private void ensureInitialized()
  {
    boolean bool = initialized;
    if (!bool)
      initialize();
  }

  /**
   * Each step doubles k, and once k reaches size it is XORed with primitive and masked back into
   * range. For example, with primitive 19 and size 16, exp runs
   * 1,2,4,8,3,6,12,11,5,10,7,14,15,13,9,1.
   */
  private void initialize()
  {
    expTable = new int[size];
    logTable = new int[size];
    int j = 0;
    int k = 1;
    while (j < size)
    {
      expTable[j] = k;
      k <<= 1;
      if (k >= size)
      {
        k ^= primitive;
        k &= size - 1;
      }
      j += 1;
    }
    int i1 = 0;
    // Only size - 1 entries are filled, because exp[size - 1] wraps back to 1. logTable[0] is left
    // at 0, which is why log rejects zero.
    while (i1 < size - 1)
    {
      logTable[expTable[i1]] = i1;
      i1 += 1;
    }
    int[] arrayOfInt = new int[1];
    arrayOfInt[0] = 0;
    // These one-element polynomials skip GaloisPoly's normalizing branch, so calling getZero from
    // that constructor does not recurse.
    GaloisPoly localGaloisPoly1 = new GaloisPoly(this, arrayOfInt);
    zeroPoly = localGaloisPoly1;
    arrayOfInt = new int[1];
    arrayOfInt[0] = 1;
    GaloisPoly localGaloisPoly2 = new GaloisPoly(this, arrayOfInt);
    onePoly = localGaloisPoly2;
    initialized = true;
  }

  GaloisPoly buildMonomial(int degree, int coefficient)
  {
    ensureInitialized();
    if (degree < 0)
    {
      IllegalArgumentException localIllegalArgumentException = new IllegalArgumentException();
      throw localIllegalArgumentException;
    }
    if (coefficient == 0)
    {
      GaloisPoly localGaloisPoly = zeroPoly;
      return localGaloisPoly;
    }
    int[] arrayOfInt = new int[degree + 1];
    arrayOfInt[0] = coefficient;
    return new GaloisPoly(this, arrayOfInt);
  }

  int exp(int paramInt)
  {
    ensureInitialized();
    return expTable[paramInt];
  }

  public int getGeneratorBase()
  {
    return generatorBase;
  }

  GaloisPoly getOne()
  {
    ensureInitialized();
    return onePoly;
  }

  public int getSize()
  {
    return size;
  }

  GaloisPoly getZero()
  {
    ensureInitialized();
    return zeroPoly;
  }

  int inverse(int paramInt)
  {
    ensureInitialized();
    if (paramInt == 0)
    {
      ArithmeticException localArithmeticException = new ArithmeticException();
      throw localArithmeticException;
    }
    // The log of the inverse is (size - 1) - log(a). In the size-16 field, log(3) = 4, so the
    // inverse of 3 is exp[11] = 14.
    return expTable[size - logTable[paramInt] - 1];
  }

  int log(int paramInt)
  {
    ensureInitialized();
    if (paramInt == 0)
    {
      IllegalArgumentException localIllegalArgumentException = new IllegalArgumentException();
      throw localIllegalArgumentException;
    }
    return logTable[paramInt];
  }

  int multiply(int a, int b)
  {
    ensureInitialized();
    if ((a == 0) || (b == 0))
      return 0;
    int[] arrayOfInt1 = expTable;
    int[] arrayOfInt2 = logTable;
    int i = arrayOfInt2[a];
    int j = arrayOfInt2[b];
    int k = i + j;
    int m = size;
    // The logs are added modulo size - 1. In the size-16 field, 3 * 6 gives logs 4 + 5 = 9 and
    // exp[9] = 10.
    int n = k % (m - 1);
    return arrayOfInt1[n];
  }

  @Override
  public String toString()
  {
    return "GF(0x" + Integer.toHexString(primitive) + "," + size + ")";
  }

  static
  {
    GaloisField localGaloisField = FIELD_301_256;
    DEFAULT_FIELD = localGaloisField;
    localGaloisField = FIELD_67_64;
    ALT_DEFAULT_FIELD = localGaloisField;
  }
}
