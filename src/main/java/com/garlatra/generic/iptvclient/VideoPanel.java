/*
 * A draggable video panel that plays the TV program picked by setProgram and keeps its overlay
 * controls in step with playback. setProgram stores the channel and program and builds the play
 * URL, then initializePlayer starts asynchronous preparation. onPrepared attaches the surface,
 * sizes the seek bar and starts playback, and a once-a-second runnable keeps the time text and
 * seek bar current. Touch handling claims touches on the seek bar, fullscreen and play buttons so
 * they are not taken as drags. Fullscreen is tied to a forced sensor-landscape orientation and the
 * maximized state, and it is switched from button clicks, orientation callbacks and the maximize
 * and minimize callbacks.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggableView;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * The panel is its own listener for player, surface, seek bar, drag and orientation events;
 * initializePlayer and onAttachedToWindow register it.
 */
public class VideoPanel extends DraggableView implements MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, DraggableListener, OrientationManager.OrientationChangeListener {
	private static final String TAG = "IPTV/VideoPanel";
	@Bind(R.id.player_surface)
	SurfaceView mSurface;

	/**
	 * Taken from the surface at attach time and handed to the player in onPrepared and again in
	 * surfaceCreated.
	 */
	private SurfaceHolder mHolder;
	/**
	 * Null before the first program and after releaseMediaPlayer; replaced on each
	 * initializePlayer call.
	 */
	private MediaPlayer mMediaPlayer;
	private EPGItem mEPG;
	private ChannelItem mChannel;

	/**
	 * Three separate handlers, so clearing one (popup, control auto-hide or the polling loop)
	 * leaves the others' pending tasks alone.
	 */
	private Handler popupHandler;
	private Handler barsHandler;
	private Handler mHandler;

	@Bind(R.id.player_overlay_play)
	ImageButton btnPlayCenter;

	@Bind(R.id.lock_overlay_button)
	ImageButton btnLock;
	@Bind(R.id.player_overlay_title)
	TextView titleText;
	@Bind(R.id.player_overlay_time)
	TextView timeText;
	@Bind(R.id.player_overlay_length)
	TextView lengthText;
	@Bind(R.id.player_overlay_info)
	TextView popupText;

	@Bind(R.id.player_overlay_subtitle)
	ImageButton btnSubtitle;
	@Bind(R.id.player_overlay_audio)
	ImageButton btnAudio;
	@Bind(R.id.player_overlay_size)
	ImageButton btnSize;

	@Bind(R.id.player_overlay_backward)
	ImageButton btnBackward;
	@Bind(R.id.player_overlay_forward)
	ImageButton btnForward;
	@Bind(R.id.player_overlay_fullscreen)
	ImageButton btnFullscreen;

	@Bind(R.id.btnPlay)
	ImageView btnPlay;
	@Bind(R.id.player_overlay_loading)
	ProgressBar loadingImage;

	@Bind(R.id.player_overlay_seekbar)
	SeekBar mSeekBar;
	/**
	 * Time taken just before prepareAsync; onPrepared logs the difference as the initial buffering
	 * time.
	 */
	private long bufferingTime;
	private boolean isPreparing = false;
	/**
	 * True only from onPrepared until the next release; it gates resume, pause, isPlaying and the
	 * polling updates.
	 */
	private boolean isPrepared = false;
	/**
	 * While true, the polling loop leaves the seek bar alone, and onTouchEvent sends every event
	 * to the seek bar.
	 */
	private boolean isSeekBarTrackingTouch = false;
	/**
	 * Set between onStartDrag and onStopDrag; showControls does nothing during a drag.
	 */
	private boolean isViewBeingDragged = false;
	/**
	 * Read by the touch handlers: button and seek bar hits are claimed only while the overlay is
	 * visible.
	 */
	private boolean isControlsShown = false;
	private MainActivity mActivity;

	@Bind(R.id.progress_overlay)
	RelativeLayout barBottom;
	@Bind(R.id.player_overlay_header)
	LinearLayout barHeader;
	@Bind(R.id.option_overlay)
	LinearLayout barOption;

	private OrientationManager orientationManager;

	public VideoPanel(Context context) {
		super(context);
	}

	public VideoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@OnClick(R.id.player_overlay_fullscreen)
	void clickFullScreen() {
		YandexMetrica.reportEvent("VIDEO_clickFullScreen()");
		// Toggles on the requested orientation rather than the current one, so forced sensor
		// landscape is the fullscreen state.
		if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			enableFullscreen();
		} else {  // screen_orientation_landscape
			disableFullscreen();
		}
	}

	private void disableFullscreen() {
			disableFullscreen(orientationManager.getOrientation() );
	}
/**
 * orientation is a Configuration constant. The panel is minimized only when still in landscape and
 * not already minimized.
 */
private void disableFullscreen(int orientation) {
	Log.v(TAG, "disableFullscreen, orientation=" + orientation);

	// release the forced landscape orientation
	if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

	// hide fullscreen
	if (!isMinimized() && orientation == Configuration.ORIENTATION_LANDSCAPE)
		minimize();

	// show system UI
	mActivity.showSystemUi();

	// change button
	btnFullscreen.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_fullscreen));

	YandexMetrica.reportEvent("VIDEO_FULLSCREEN_OFF");
}

	/**
	 * maximize is called only when landscape is newly forced, so a repeat call just hides the
	 * system UI and resets the icon again.
	 */
	private void enableFullscreen() {
		Log.v(TAG, "enableFullscreen");

		// force landscape orientation
		if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			if (!isMaximized())
				maximize();
		}

		// hide system UI
		mActivity.hideSystemUi();

		// change button screen size
		btnFullscreen.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_fullscreen_exit));

		YandexMetrica.reportEvent("VIDEO_FULLSCREEN_ON");
	}

	@Override
	public void onOrientationChanged(int newOrientation) {
		// Reads the system auto-rotate setting, with 0 if it is missing. With auto-rotate off,
		// turning the device never changes fullscreen and only the button does.
		int autorotate = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		Log.v(TAG, "onOrientationChanged: newOrientation=" + newOrientation + "; isMaximized=" + isMaximized() + "; autorotate=" + autorotate);
		if (autorotate > 0) {
			// Leaving landscape while landscape is forced exits fullscreen. Entering landscape
			// while maximized and not yet forced enters it.
			if (newOrientation !=  Configuration.ORIENTATION_LANDSCAPE
					&& mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				// change from landscape to portrait
				disableFullscreen(newOrientation);
			} else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE
					&& mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
					&& isMaximized()) {
				// change from portrait to landscape
				enableFullscreen();
			}
		}
	}

	@OnClick(R.id.player_overlay_play)
	void clickPlayCenter() {
		Log.d(TAG, "onClick player_center_play");
		// Taps during preparation do nothing, because resuming needs isPrepared.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				pauseVideo();
			} else if (isPrepared) {
				resumeVideo();
			}
		}
	}

	/**
	 * Stops only a playing player before releasing it. After this, isPlaying is false and the next
	 * setProgram builds a new player.
	 */
	private void releaseMediaPlayer() {
		Log.d(TAG, "Releasing player");
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		isPrepared = false;
	}

	private void stopAndReset() {
		Log.d(TAG, "Stopping playback");
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
		}

		isPrepared = false;
	}


	/**
	 * Shows both panel views, fills the details view for this channel and program, then restarts
	 * the player. A panel that is minimized stays minimized; only a closed one is maximized.
	 */
	public void setProgram(ChannelItem channel, EPGItem program) {
		mChannel = channel;
		mEPG = program;
		getDragView().setVisibility(VISIBLE);
		getSecondView().setVisibility(VISIBLE);
		setSecondView(TVDetailsFragment.populateView(getSecondView(), channel.getID(), program.getID()));

		titleText.setText(channel.getTitle() + ": " + program.getTitle());
		initializePlayer();
		if (isClosed()) {
			maximize();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		Log.d(TAG, "onAttachedToWindow()");

		// Binding has to come first, because every field used below is a bound view.
		ButterKnife.bind(this);

		popupHandler = new Handler();
		barsHandler = new Handler();

		// hide icon
		btnPlay.setVisibility(View.GONE);

		btnSubtitle.setVisibility(View.GONE);
		btnAudio.setVisibility(View.GONE);
		btnSize.setVisibility(View.GONE);

		btnLock.setVisibility(View.GONE);

		btnBackward.setVisibility(View.GONE);
		btnForward.setVisibility(View.GONE);

		mSeekBar.setOnSeekBarChangeListener(this);
		// Registers this panel for the drag callbacks (onMaximized, onClosedToLeft and others).
		setListener(this);

		// rotation handler
		orientationManager = OrientationManager.getInstance(getContext());
		orientationManager.setOrientationChangedListener(this);

		mHolder = mSurface.getHolder();
		mHolder.addCallback(this);
		// A legacy surface type that newer platform versions ignore.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The panel starts minimized and is then closed to the left after 300 ms, so nothing shows
		// until setProgram opens it.
		minimize();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeToLeft();
			}
		}, 300);

		// update seekBar, progress screen
		mHandler = new Handler();
		// Polls once a second while the view is attached: the runnable reposts itself through
		// mHandler, and onDetachedFromWindow removes it. Requires setActivity to have been called
		// before attach, or mActivity is null here.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (mMediaPlayer != null && isPrepared && !isSeekBarTrackingTouch) {
					// A duration above 0 and below 40 hours (144,000,000 ms) counts as real and
					// seekable. Otherwise the program's schedule length is used and seeking is
					// turned off. For example, a 5400 s program gives a maximum of 5,400,000.
					if (mMediaPlayer.getDuration() > 0 && mMediaPlayer.getDuration() < 40 * 60 * 60 * 1000) {
						lengthText.setText(stringForTime(mMediaPlayer.getDuration()));
						mSeekBar.setEnabled(true);
						mSeekBar.setMax(mMediaPlayer.getDuration());
					} else {
						lengthText.setText(stringForTime(mEPG.getDurationInSecs() * 1000));
						mSeekBar.setEnabled(false);
						mSeekBar.setMax(mEPG.getDurationInSecs() * 1000);
					}

					mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
					timeText.setText(stringForTime(mMediaPlayer.getCurrentPosition()));
				}

				// Reposts on every tick, whatever the player state, until detach clears mHandler.
				mHandler.postDelayed(this, 1000);
			}
		});
		super.onAttachedToWindow();

	}

	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedFromWindow()");
		// Stops the polling loop before the player is released.
		mHandler.removeCallbacksAndMessages(null);
		releaseMediaPlayer();
		super.onDetachedFromWindow();
	}

	public void showPlayerLoading() {
		loadingImage.setVisibility(View.VISIBLE);
	}

	public void hidePlayerLoading() {
		loadingImage.setVisibility(View.INVISIBLE);
	}

	private boolean initializePlayer() {
		// The URL is built from the channel and the program ID before the old player is released.
		Uri path = Uri.parse(mChannel.getPlayURL(mEPG.getID()));
		if (mMediaPlayer != null) {
			releaseMediaPlayer();
		}

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setScreenOnWhilePlaying(true);

		try {
			mMediaPlayer.setDataSource(path.toString());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Listeners are set before prepareAsync, so onPrepared, onInfo and onError reach this
			// panel.
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);

			bufferingTime = System.currentTimeMillis();

			isPreparing = true;
			// Controls stay hidden and the spinner shows until onPrepared or the rendering-start
			// info.
			hideControls();
			showPlayerLoading();
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			YandexMetrica.reportError("PLAYER_INIT_FAILED", e);
			Log.e(TAG, "error: " + e.getMessage(), e);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean isPlaying() {
		// Also needs a channel and program to be set, not just a playing player.
		return mMediaPlayer != null && mChannel != null && mEPG != null && isPrepared && mMediaPlayer.isPlaying();
	}

	public void resumeVideo() {
		if (mMediaPlayer != null && mChannel != null && mEPG != null && isPrepared && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();

			// show the pause icon while playing
			btnPlayCenter.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_circle));
		}
	}

	public void pauseVideo() {
		if (mMediaPlayer != null && mChannel != null && mEPG != null && isPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();

			// show the play icon while paused
			btnPlayCenter.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_circle));
		}
	}

	public void setActivity(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onInfo: " + what);

		// Returns true only for the three info codes handled here.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			hidePlayerLoading();
			showControls();
			return true;

		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			showPlayerLoading();
			return true;

		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			hidePlayerLoading();
			return true;
		}
		return false;
	}

	/**
	 * Clearing the handler cancels the pending hide, so each new text gets a full 3 seconds.
	 * Dragging the seek bar keeps restarting the timer.
	 */
	public void showPopup(String text) {
		// cancel all task (include timer) and show in the top
		popupHandler.removeCallbacksAndMessages(null);
		popupText.setText(text);
		popupText.setVisibility(View.VISIBLE);

		// auto hide
		popupHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				popupText.setVisibility(View.INVISIBLE);
			}
		}, 3000);
	}

	/**
	 * Each call posts another 5-second hide without cancelling earlier ones. onTouchEvent clears
	 * barsHandler first to get a fresh 5 seconds.
	 */
	public void showControls() {
		if (!isViewBeingDragged && isMaximized()) {
			isControlsShown = true;
			barBottom.setVisibility(View.VISIBLE);
			barOption.setVisibility(View.VISIBLE);

			barHeader.setVisibility(View.VISIBLE);
			btnPlayCenter.setVisibility(View.VISIBLE);

			// auto hide
			barsHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideControls();
				}
			}, 5000);
		}
	}

	/**
	 * Hides the overlay at once but leaves any pending hide task in place.
	 */
	public void hideControls() {
		isControlsShown = false;
		barBottom.setVisibility(View.GONE);
		barOption.setVisibility(View.GONE);

		barHeader.setVisibility(View.GONE);
		btnPlayCenter.setVisibility(View.GONE);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		isPreparing = false;
		isPrepared = true;

		// Covers the case where the surface was created before the player existed.
		mMediaPlayer.setDisplay(mHolder);

		timeText.setText(stringForTime(mMediaPlayer.getCurrentPosition()));
		// Unlike the polling loop, any positive duration counts here, even 40 hours or more. The
		// next tick applies the cap.
		if (mMediaPlayer.getDuration() > 0) {
			lengthText.setText(stringForTime(mMediaPlayer.getDuration()));
			mSeekBar.setEnabled(true);
			mSeekBar.setMax(mMediaPlayer.getDuration());
		} else {
			lengthText.setText(stringForTime(mEPG.getDurationInSecs() * 1000));
			mSeekBar.setEnabled(false);
			mSeekBar.setMax(mEPG.getDurationInSecs() * 1000);
		}

		hidePlayerLoading();
		mMediaPlayer.start();

		// show the pause icon while playing
		btnPlayCenter.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_circle));

		Log.i(TAG, "Initial buffering took " + (System.currentTimeMillis() - bufferingTime) + "ms");
		showControls();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");

		// Re-attaches a recreated surface to an existing player.
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(mHolder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
	}

	/**
	 * Integer division truncates to whole seconds. 3,725,000 ms gives 3725 s, shown as "1:02:05";
	 * 65,000 ms gives "01:05". Digits follow the default locale.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		StringBuilder formatBuilder = new StringBuilder();
		Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes,
				seconds).toString();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate(): " + percent);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (mMediaPlayer != null && fromUser) {
			Log.d(TAG, "onProgressChanged(fromUser=true): " + progress);

			// show popup
			// Signed offset from the playing position to the dragged position, shown in the popup
			// as "+" or "-" followed by its length.
			int difference = progress - mMediaPlayer.getCurrentPosition();

			String difference_text;
			// Example: dragging to 60,000 while playing at 90,000 gives -30,000, and the popup
			// shows "01:00[-00:30]".
			if (difference < 0) {
				difference_text = "-" + stringForTime(-difference);
			} else {
				difference_text = "+" + stringForTime(difference);
			}

			showPopup(stringForTime(progress) + "[" + difference_text + "]");

		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "onStartTrackingTouch(): " + seekBar.getProgress());
		// Stops the polling loop from moving the bar while the user drags it.
		isSeekBarTrackingTouch = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "onStopTrackingTouch(): " + seekBar.getProgress());
		if (mMediaPlayer != null) {
			// Seeks once on release, not during the drag. Progress is in milliseconds because the
			// bar's maximum was set from a duration in milliseconds.
			mMediaPlayer.seekTo(seekBar.getProgress());
		}
		isSeekBarTrackingTouch = false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d(TAG, "onVideoSizeChanged(): duration: " + mp.getDuration());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		// Works on a copy, because toSeekBar shifts the event and the original must reach super
		// unchanged.
		MotionEvent ev = MotionEvent.obtain(motionEvent);
		// The seek hit area here is the whole bottom bar, which is wider than the seek bar checked
		// in onTouchEvent.
		final boolean intercept = isViewHit(barBottom, (int) ev.getX(), (int) ev.getY());

		// fullscreen button clicked
		final boolean interceptFullScreen = isViewHit(btnFullscreen, (int) ev.getX(), (int) ev.getY());

		// play_center button clicked
		final boolean interceptPlayButton = isViewHit(btnPlayCenter, (int) ev.getX(), (int) ev.getY());

		Log.v(TAG, "onInterceptTouchEvent(), intercept: " + intercept + "interceptFullScreen: " + interceptFullScreen + "interceptPlayButton: " + interceptPlayButton);

		// While the seek bar is tracking, every event is claimed, so the whole gesture goes to
		// onTouchEvent.
		if (!isSeekBarTrackingTouch) {
			if (interceptFullScreen && isControlsShown) {
				// The click fires on the first intercepted event. Returning true then sends the
				// rest of the gesture to onTouchEvent, where button hits do nothing.
				btnFullscreen.performClick();
			} else if (intercept && isControlsShown) {
				mSeekBar.onTouchEvent(toSeekBar(ev));
			} else if (interceptPlayButton && isControlsShown) {
				btnPlayCenter.performClick();
			} else {
				return super.onInterceptTouchEvent(motionEvent);
			}
		}

		return true;
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
		MotionEvent ev = MotionEvent.obtain(motionEvent);
		// Any touch on a panel that is not minimized restarts the 5-second auto-hide of the
		// controls.
		if (!isMinimized()) {
			barsHandler.removeCallbacksAndMessages(null);
			showControls();
		}

		// seek bar clicked
		final boolean intercept = isViewHit(mSeekBar, (int) ev.getX(), (int) ev.getY());

		// fullscreen button clicked
		final boolean interceptFullScreen = isViewHit(btnFullscreen, (int) ev.getX(), (int) ev.getY());

		// play_center button clicked
		final boolean interceptPlayButton = isViewHit(btnPlayCenter, (int) ev.getX(), (int) ev.getY());

		Log.v(TAG, "onTouchEvent(), intercept: " + intercept + "interceptFullScreen: " + interceptFullScreen + "interceptPlayButton: " + interceptPlayButton);

		if (isSeekBarTrackingTouch) {
			// Once tracking, moves outside the bar still go to it, so a drag that leaves the bar
			// keeps seeking.
			mSeekBar.onTouchEvent(toSeekBar(ev));
		} else if (interceptFullScreen && isControlsShown) {
			// click event
		} else if (intercept && isControlsShown) {
			mSeekBar.onTouchEvent(toSeekBar(ev));
		} else if (interceptPlayButton && isControlsShown) {
			// click event
		} else {
			return super.onTouchEvent(motionEvent);
		}
		return true;
	}

	/**
	 * x and y are relative to this panel and are moved to screen coordinates to compare with the
	 * view's screen rectangle; right and bottom edges are excluded. With the panel at (0,100) and
	 * a 48-pixel button at (600,120), a touch at (610,30) lands at (610,130), a hit.
	 */
	private boolean isViewHit(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		// point is inside view bounds
		int[] location2 = new int[2];
		getLocationOnScreen(location2);
		int screenX = location2[0] + x;
		int screenY = location2[1] + y;
		return (screenX >= viewX && screenX < viewX + view.getWidth() && screenY >= viewY && screenY < viewY + view.getHeight());
	}

	/** ev, a copy of an event on this view, moved into the seek bar's coordinates. */
	private MotionEvent toSeekBar(MotionEvent ev) {
		int[] bar = new int[2];
		int[] panel = new int[2];
		mSeekBar.getLocationOnScreen(bar);
		getLocationOnScreen(panel);
		// Adds the panel's screen offset and subtracts the bar's. With the panel at (0,100) and
		// the bar at (20,700), an event at (50,620) becomes (30,20).
		ev.offsetLocation(panel[0] - bar[0], panel[1] - bar[1]);
		return ev;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion: " + mEPG.getTitle() + "; isPlaying:" + mp.isPlaying());

		// automatic play next program
		EPGItem nextEPG = mChannel.getItemByID(mEPG.getID() + 1);
		if (nextEPG != null && nextEPG.getStart().before(new Date())) {
			setProgram(mChannel, nextEPG);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		hidePlayerLoading();
		releaseMediaPlayer();
		StaticDataHolder.sendToast(R.string.error_playback);
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion. With the player released, taps do nothing until the next setProgram.
		return true;
	}

	@Override
	public void onMaximized() {
		Log.v(TAG, "onMaximized orientation=" + orientationManager.getOrientation());
		// Maximizing while the device is in landscape goes straight to fullscreen.
		if (orientationManager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
			enableFullscreen();
		showControls();
		YandexMetrica.reportEvent("VIDEO_MAXIMIZED");
	}

	@Override
	public void onMinimized() {
		Log.v(TAG, "onMinimized orientation=" + orientationManager.getOrientation());
		// Controls are hidden first; fullscreen is left only when in landscape.
		hideControls();
		if (orientationManager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
			disableFullscreen();
		YandexMetrica.reportEvent("VIDEO_MINIMIZED");
	}

	@Override
	public void onClosedToLeft() {
		Log.v(TAG, "onClosedToLeft");
		// Closing to either side frees the player; setProgram creates a new one.
		releaseMediaPlayer();
	}

	@Override
	public void onClosedToRight() {
		Log.v(TAG, "onClosedToRight");
		releaseMediaPlayer();
	}


	@Override
	public void onStartDrag() {
		Log.v(TAG, "onStartDrag");
		// Controls are hidden as the drag starts, and showControls stays blocked until onStopDrag.
		hideControls();
		isViewBeingDragged = true;
	}

	@Override
	public void onStopDrag() {
		Log.v(TAG, "onStopDrag");
		isViewBeingDragged = false;
		// Controls come back only if the drag ended maximized.
		if (isMaximized())
			showControls();
	}
}
