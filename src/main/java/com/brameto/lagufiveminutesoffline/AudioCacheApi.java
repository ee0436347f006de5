package com.brameto.lagufiveminutesoffline;

/** The type AudioCacheService is known by; callers use no member through it. */
interface AudioCacheApi
{
}
