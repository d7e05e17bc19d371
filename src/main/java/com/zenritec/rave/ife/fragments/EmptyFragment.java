/*
 * Adds nothing to the support Fragment, so it creates no view of its own.
 */
package com.zenritec.rave.ife.fragments;

import android.support.v4.app.Fragment;

public class EmptyFragment extends Fragment
{
}
