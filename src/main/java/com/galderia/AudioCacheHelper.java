package com.galderia;

/**
 * Helper of the offline cache that a screen may hold; the screens leave it unset.
 */
public class AudioCacheHelper
{
}
