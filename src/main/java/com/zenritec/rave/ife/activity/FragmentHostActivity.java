/*
 * Finds and replaces support-library fragments by tag, using each class's simple name as the tag
 * so at most one instance per class is tracked.
 */
package com.zenritec.rave.ife.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zenritec.rave.ife.dialog.ManagedDialog;

public class FragmentHostActivity extends FragmentActivity {

    protected <T> T findFragment(Class<T> fragmentClass)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
        // Null is returned both when no fragment has the tag and when the tagged fragment is of
        // another class.
        return !fragmentClass.isInstance(fragment) ? null : (T)fragment;
    }

    public <T extends ManagedDialog> T showFragment(Class<T> dialogClass)
    {
        T dialog = findFragment(dialogClass);
        if (dialog != null)
        {
            dialog.dismissAllowingStateLoss();
        }

        try
        {
            // newInstance needs an accessible no-argument constructor; if reflection fails the
            // stack trace is printed and null is returned without showing anything.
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
            dialog.show(getSupportFragmentManager(), dialogClass.getSimpleName());
        }

        return dialog;
    }
}
