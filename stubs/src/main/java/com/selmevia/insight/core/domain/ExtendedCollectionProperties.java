package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * Stand-in for the insight platform's ExtendedCollectionProperties: a collection's display theme.
 */
public class ExtendedCollectionProperties implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String theme;

    public String getTheme()
    {
        return theme;
    }

    public void setTheme(String theme)
    {
        this.theme = theme;
    }
}
