/*
 * Base for named settings with a text default. Subclasses check candidate values in validate, and
 * reject throws the shared illegal-value error.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.SyntaxException;

import java.util.Objects;

abstract class Parameter
{
    final String name;
    final String defaultValue;

    Parameter(String name, String defaultValue)
    {
        Objects.nonNull(name);
        this.name = name;
        Objects.nonNull(defaultValue);
        this.defaultValue = defaultValue;
    }

    abstract void validate(String val) throws SyntaxException;

    /**
     * Always throws, naming both the parameter and the rejected value.
     */
    void reject(String val) throws SyntaxException
    {
        throw new SyntaxException("Illegal parameter value: '" + name + "' '" + val + "'");
    }
}
