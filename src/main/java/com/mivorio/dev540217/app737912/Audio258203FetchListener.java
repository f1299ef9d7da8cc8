/*
 * The item is kept from construction because onResult receives only the fetched info, and the two
 * are paired in owner.showTrackInfo. onError only writes owner.lastBadHtml and makes no other
 * call, so a failed fetch opens no dialog from here.
 */
package com.mivorio.dev540217.app737912;

/**
 * Hands fetched metadata to the owner for display.
 */
final class Audio258203FetchListener implements CacheInfoTask.FetchListener
{
    final Audio258203                   owner;
    final AudioItem item;

    Audio258203FetchListener( Audio258203 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult( TrackInfo2 info )
    {
        owner.showTrackInfo( item, info );
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the URL in owner.lastBadHtml. All other codes are
        // ignored.
        switch ( code )
        {
            case -3:
            case -1:
            {
                owner.lastBadHtml = url;
                break;
            }
        }
    }
}
