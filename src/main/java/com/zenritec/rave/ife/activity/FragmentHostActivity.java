package com.zenritec.rave.ife.activity;

import android.support.v4.a.g;
import android.support.v4.a.h;

import com.zenritec.rave.ife.dialog.ManagedDialog;

public class FragmentHostActivity extends h {

    /**
     * Returns null both when nothing is tagged with the class's simple name and when the tagged
     * fragment is not an instance of that class.
     */
    protected <T> T findFragment(Class<T> fragmentClass)
    {
        g fragment = f().a(fragmentClass.getSimpleName());
        return !fragmentClass.isInstance(fragment) ? null : (T)fragment;
    }

    public <T extends ManagedDialog> T showFragment(Class<T> dialogClass)
    {
        T dialog = findFragment(dialogClass);
        if (dialog != null)
        {
            dialog.b();
        }

        try
        {
            // This needs a public no-argument constructor. If reflection fails, null is returned
            // and nothing is shown.
            dialog = dialogClass.newInstance();
        } catch (InstantiationException e)
        {
            e.printStackTrace();
            dialog = null;
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
            dialog = null;
        }

        if (dialog != null)
        {
            dialog.a(f(), dialogClass.getSimpleName());
        }

        return dialog;
    }
}
