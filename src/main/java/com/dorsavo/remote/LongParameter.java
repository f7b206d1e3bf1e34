/*
 * Declares a named parameter whose value must parse as a long within an inclusive min to max
 * range. The default is stored as text, and resolveLong reads the current value from a settings
 * object.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.SyntaxException;

class LongParameter extends Parameter
{
    long min;
    long max;

    LongParameter(String name, long defaultVal, long min, long max)
    {
        super(name, String.valueOf(defaultVal));
        this.min = min;
        this.max = max;
    }

    @Override
    void validate(String val) throws SyntaxException
    {
        // The catch takes every exception, including the range errors thrown here, so any bad
        // value ends in reject's generic message.
        try
        {
            long l = Long.valueOf(val);
            if (l > max)
                throw new SyntaxException(
                    "Parameter '" + name + "' is too large: '" + l + "' max is " + max);
            if (l < min)
                throw new SyntaxException(
                    "Parameter '" + name + "' is too small: '" + l + "' min is " + min);
        }
        catch (Exception e)
        {
            reject(val);
        }
    }

    /**
     * A setting that does not parse as a long resolves to 0.
     */
    long resolveLong(AbstractSettings settings)
    {
        try
        {
            return Long.valueOf(settings.getSetting(this));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
