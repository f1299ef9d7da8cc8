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
    public final void onResult( TrackInfo2 me )
    {
        owner.showTrackInfo( item, me );
    }

    @Override
    public final void onError(String reason, int errorCode)
    {
        // Only codes -3 and -1 keep the reason text in owner.lastBadHtml. All other codes are
        // ignored.
        switch ( errorCode )
        {
            case -3:
            case -1:
            {
                owner.lastBadHtml = reason;
                break;
            }
        }
    }
}
