/*
 * Takes only the owner, since no item is needed: the owner is both the activity whose dialog 3 is
 * removed and the Context for the LENGTH_LONG toast.
 */
package com.mivorio.dev540217.app737912;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure with a toast, leaving the owner's track fields unchanged.
 */
final class Audio258203ToastTask implements Runnable
{
    final Audio258203                   owner;

    Audio258203ToastTask( Audio258203 owner )
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
