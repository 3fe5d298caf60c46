/*
 * Declares a single method a() that returns an Object.
 */
package kotlin.k.a;

public abstract interface a_2
{
  public abstract Object a();
}
