/*
 * Stand-in: a marker annotation written for this project in place of the outside annotation library
 * of the same name, which is not used here (see README.md). It carries no behaviour.
 */
package com.helger.commons.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method whose result is a new copy that the caller may change.
 */
@Target (ElementType.METHOD)
public @interface ReturnsMutableCopy
{}
