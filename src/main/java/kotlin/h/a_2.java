/*
 * Declares a callback that exposes a c_2 context and accepts a result object.
 */
package kotlin.h;

public abstract interface a_2<T>
{
  public abstract c_2 getContext();
  
  public abstract void resumeWith(Object result);
}
