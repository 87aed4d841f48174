/*
 * A polynomial over a GaloisField. Coefficients are stored highest degree first and normalized so
 * the leading one is nonzero, with the zero polynomial held as the single entry [0]. Addition,
 * scaling, full multiplication, monomial multiplication and Horner evaluation each build new
 * instances, and every element-level operation goes through the field. Mixing polynomials from
 * different fields makes add and multiply throw.
 */
package app.galois;

final class GaloisPoly
{
  private final GaloisField field;
  private final int[] coefficients;

  GaloisPoly(GaloisField paramGaloisField, int[] paramArrayOfInt)
  {
    if (paramArrayOfInt.length == 0)
    {
      IllegalArgumentException localIllegalArgumentException = new IllegalArgumentException();
      throw localIllegalArgumentException;
    }
    this.field = paramGaloisField;
    int i = paramArrayOfInt.length;
    int j = 1;
    // Leading zeros are stripped, so [0,0,5,3] becomes [5,3] and an all-zero array reuses the
    // field's zero coefficients. Otherwise the passed array is kept as is, so callers must not
    // change it afterward.
    if ((i > 1) && (paramArrayOfInt[0] == 0))
    {
      // Strip leading zero coefficients
      while ((j < i) && (paramArrayOfInt[j] == 0))
        j += 1;
      if (j == i)
      {
        this.coefficients = paramGaloisField.getZero().coefficients;
        return;
      }
      int[] arrayOfInt = new int[i - j];
      this.coefficients = arrayOfInt;
      System.arraycopy(paramArrayOfInt, j, arrayOfInt, 0, arrayOfInt.length);
      return;
    }
    this.coefficients = paramArrayOfInt;
  }

  GaloisPoly addOrSubtract(GaloisPoly paramGaloisPoly)
  {
    if (!field.equals(paramGaloisPoly.field))
    {
      throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
    }
    if (isZero())
      return paramGaloisPoly;
    if (paramGaloisPoly.isZero())
      return this;
    // The arrays are aligned at the constant term. The extra high coefficients of the longer array
    // are copied unchanged and the overlap is XORed, so [1,2,3] + [4,5] = [1,6,6].
    int[] larger = coefficients;
    int[] smaller = paramGaloisPoly.coefficients;
    if (larger.length <= smaller.length)
    {
      int[] temp = larger;
      larger = smaller;
      smaller = temp;
    }
    int[] arrayOfInt = new int[larger.length];
    int i3 = larger.length - smaller.length;
    System.arraycopy(larger, 0, arrayOfInt, 0, i3);
    for (int m = i3; m < larger.length; m++)
    {
      arrayOfInt[m] = GaloisField.addOrSubtract(smaller[m - i3], larger[m]);
    }
    return new GaloisPoly(field, arrayOfInt);
  }

  int evaluateAt(int paramInt)
  {
    // At 0 only the constant term survives, and at 1 every power is 1, so the result is the XOR of
    // all coefficients.
    if (paramInt == 0)
    {
      return getCoefficient(0);
    }
    if (paramInt == 1)
    {
      int j = 0;
      int i = coefficients.length;
      int k = 0;
      while (k < i)
      {
        int m = coefficients[k];
        j = GaloisField.addOrSubtract(j, m);
        k += 1;
      }
      return j;
    }
    // Horner's rule runs from the highest coefficient. In the size-16 field, [1,2] at 3 gives 3 *
    // 1 XOR 2 = 1.
    int i1 = coefficients[0];
    int i2 = coefficients.length;
    int i = 1;
    while (i < i2)
    {
      GaloisField localGaloisField = field;
      i1 = localGaloisField.multiply(paramInt, i1);
      int i4 = coefficients[i];
      i1 = GaloisField.addOrSubtract(i1, i4);
      i += 1;
    }
    return i1;
  }

  int getCoefficient(int paramInt)
  {
    int[] arrayOfInt = coefficients;
    // Storage is reversed, so for [5,3] degree 0 reads 3 and degree 1 reads 5.
    int i = arrayOfInt.length - 1 - paramInt;
    return arrayOfInt[i];
  }

  int getDegree()
  {
    int i = coefficients.length - 1;
    return i;
  }

  boolean isZero()
  {
    int i = 0;
    // Checking only the first entry is enough because normalization leaves a leading zero only in
    // [0].
    int j = coefficients[0];
    if (j == 0)
      i = 1;
    return i != 0;
  }

  GaloisPoly scale(int paramInt)
  {
    if (paramInt == 0)
    {
      return field.getZero();
    }
    // Scaling by 1 returns this same instance, not a copy.
    if (paramInt == 1)
    {
      return this;
    }
    int i = coefficients.length;
    int[] arrayOfInt = new int[i];
    int j = 0;
    while (j < i)
    {
      int k = coefficients[j];
      k = field.multiply(k, paramInt);
      arrayOfInt[j] = k;
      j += 1;
    }
    return new GaloisPoly(field, arrayOfInt);
  }

  GaloisPoly multiplyPoly(GaloisPoly paramGaloisPoly)
  {
    if (!field.equals(paramGaloisPoly.field))
    {
      throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
    }
    if ((!isZero()) && (!paramGaloisPoly.isZero()))
    {
      int[] localObject1 = coefficients;
      int i = localObject1.length;
      int[] localObject2 = paramGaloisPoly.coefficients;
      int j = localObject2.length;
      // This is a convolution: each product lands at the sum of the two indices and is
      // XOR-accumulated, so the result has length i + j - 1.
      int[] arrayOfInt = new int[i + j - 1];
      for (int m = 0; m < i; m++)
      {
        int i1 = localObject1[m];
        for (int n = 0; n < j; n++)
        {
          int k = m + n;
          arrayOfInt[k] = GaloisField.addOrSubtract(arrayOfInt[k], field.multiply(i1, localObject2[n]));
        }
      }
      return new GaloisPoly(field, arrayOfInt);
    }
    return field.getZero();
  }

  GaloisPoly multiplyByMonomial(int paramInt1, int paramInt2)
  {
    if (paramInt1 < 0)
    {
      IllegalArgumentException localIllegalArgumentException = new IllegalArgumentException();
      throw localIllegalArgumentException;
    }
    if (paramInt2 == 0)
    {
      return field.getZero();
    }
    int i = coefficients.length;
    // Because storage is highest first, multiplying by x^degree appends degree zeros at the low
    // end. For example, [5,3] times c·x^2 becomes [5c,3c,0,0].
    int[] arrayOfInt = new int[paramInt1 + i];
    i = 0;
    while (i < coefficients.length)
    {
      GaloisField localGaloisField = field;
      int k = coefficients[i];
      k = localGaloisField.multiply(k, paramInt2);
      arrayOfInt[i] = k;
      i += 1;
    }
    GaloisPoly localGaloisPoly = new GaloisPoly(field, arrayOfInt);
    return localGaloisPoly;
  }

  @Override
  public String toString()
  {
    StringBuilder localStringBuilder = new StringBuilder(getDegree() * 8);
    for (int i = getDegree(); i >= 0; i--)
    {
      int j = getCoefficient(i);
      if (j != 0)
      {
        if (j < 0)
        {
          localStringBuilder.append(" - ");
          j = -j;
        }
        else if (localStringBuilder.length() > 0)
        {
          localStringBuilder.append(" + ");
        }
        // A coefficient is shown as a power of a through field.log, and a coefficient of 1 is
        // omitted except on the constant term. In the size-16 field, [1,0,6] prints as "x^2 +
        // a^5".
        if ((i == 0) || (j != 1))
        {
          int k = field.log(j);
          if (k == 0)
          {
            localStringBuilder.append('1');
          }
          else if (k == 1)
          {
            localStringBuilder.append('a');
          }
          else
          {
            localStringBuilder.append("a^");
            localStringBuilder.append(k);
          }
        }
        if (i != 0)
        {
          if (i == 1)
          {
            localStringBuilder.append('x');
          }
          else
          {
            localStringBuilder.append("x^");
            localStringBuilder.append(i);
          }
        }
      }
    }
    return localStringBuilder.toString();
  }
}
