package com.zenritec.rave.ife.fragments;

import android.support.v4.a.g;

/**
 * Fragment with no behaviour beyond its base.
 */
public class EmptyFragment extends g
{
}
