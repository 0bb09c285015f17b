/*
 * Immutable holder for one parsed study entry. The constructor stores the name, the parameter text
 * and the description, and the getters return them unchanged, with no parsing or checks here.
 */
package com.lanvofen.jmaf.charts.study;

/**
 * One study of a study list string "name(parameters)": its name, its parameters (the text between
 * the parentheses) and an optional description.
 */
public final class StudyToken
{
    private final String name;
    private final String parameters;
    private final String description;

    public StudyToken( String name, String parameters, String description )
    {
        this.name = name;
        this.parameters = parameters;
        this.description = description;
    }

    public final String getName()
    {
        return name;
    }

    public final String getParameters()
    {
        return parameters;
    }

    public final String getDescription()
    {
        return description;
    }
}
