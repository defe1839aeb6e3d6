/*
 * Runnable that, when run, removes dialog 3 and fills the owner's track fields from one AudioItem:
 * the title and description are set, and the info, details, extra and comment fields are blanked.
 * It then refreshes the views and shows dialog 2.
 */
package com.galderia;

//---------------------------------------------------------------------------
// ShowTrackDialogTask
//---------------------------------------------------------------------------

/*
 * Task that sets up and shows the current track dialog.
 */

final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1621260174_671788872f owner;
	final AudioItem audioItem;
	ShowTrackDialogTask(Audioplayer_1621260174_671788872f activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1621260174_671788872f.clearInfo(owner);
		// prepareDialog runs here before the fields are set, whereas TrackInfoCallbackImpl calls
		// it after refreshViews.
		Audioplayer_1621260174_671788872f.prepareDialog(owner);
		owner.trackTitle = audioItem.title;
		owner.trackInfoText = "";
		owner.trackInfoDetails = "";
		owner.trackInfoExtra = "";
		owner.trackComment = "";
		owner.trackDescription = audioItem.description;
		Audioplayer_1621260174_671788872f.refreshViews(owner);
		owner.showingTrackDialog = true;
		// show the current track dialog
		owner.showDialog(2);
	}
}
