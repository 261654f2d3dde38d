package com.weldero.search.modifiers;

/**
 * All modifiers must implement this.
 */
public interface Modifier
{
    /**
     * Implementations return a Modifiers constant, such as Modifiers.myPhonetic.
     */
    public String getName();
    public boolean matchesOriginalWord();
}
