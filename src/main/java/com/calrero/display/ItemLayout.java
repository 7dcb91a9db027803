package com.calrero.display;

/**
 * Only stored by CommandItem: nothing lays items out by it.
 */
public class ItemLayout {
}
