/*
 * Marker interface extending org.aspectj.lang.b_2 and adding no members.
 */
package org.aspectj.lang.c;

public abstract interface a_2
  extends org.aspectj.lang.b_2
{}
