/*
 * Stand-in: a marker annotation written for this project in place of the outside annotation library
 * of the same name, which is not used here (see README.md). It carries no behaviour.
 */
package com.helger.commons.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class that does not follow the coding style guide.
 */
@Target (ElementType.TYPE)
public @interface CodingStyleguideUnaware
{}
