package com.torvevex.gallerylib.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.torvevex.gallerylib.R;
import com.torvevex.gallerylib.utils.FileUtil;
import com.torvevex.gallerylib.utils.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose a range of the video given as the intent's data, no longer than
 * DURATION_LIMIT seconds when that is positive, and cuts it into a new MP4 file. Finishes with
 * RESULT_OK and the new file's Uri, or RESULT_CANCELED.
 */
public class TrimmerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    private Uri mVideoUri;
    private int mLimitMs;
    private VideoView mVideoView;
    private SeekBar mStartBar;
    private SeekBar mEndBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        mVideoUri = getIntent().getData();
        mLimitMs = getIntent().getIntExtra(VideoPickerActivity.EXTRA_DURATION_LIMIT, 0) * 1000;
        int durationMs = (int) MediaUtils.getVideoDuration(this, mVideoUri);

        mVideoView = findViewById(R.id.video_view);
        mStartBar = findViewById(R.id.seek_bar_start);
        mEndBar = findViewById(R.id.seek_bar_end);
        // The start stays at least 1 ms before the end.
        mStartBar.setMax(durationMs - 1);
        mEndBar.setMax(durationMs);
        mEndBar.setProgress(mLimitMs > 0 ? Math.min(durationMs, mLimitMs) : durationMs);
        mStartBar.setOnSeekBarChangeListener(this);
        mEndBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onError();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });

        mVideoView.setVideoURI(mVideoUri);
        mVideoView.start();
    }

    /**
     * Moves the other bar so that the start stays before the end and, with a limit, the range
     * stays within it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int start = mStartBar.getProgress();
        int end = mEndBar.getProgress();
        if (seekBar == mStartBar) {
            end = Math.max(end, start + 1);
            mEndBar.setProgress(mLimitMs > 0 ? Math.min(end, start + mLimitMs) : end);
            mVideoView.seekTo(start);
        } else if (end < 1) {
            mEndBar.setProgress(1);
        } else {
            start = Math.min(start, end - 1);
            mStartBar.setProgress(mLimitMs > 0 ? Math.max(start, end - mLimitMs) : start);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void onSave() {
        File file = FileUtil.getCameraFile(false);
        if (file == null) {
            onError();
            return;
        }
        try {
            trim(mStartBar.getProgress(), mEndBar.getProgress(), file);
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(file));
            setResult(RESULT_OK, intent);
            finish();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            file.delete();
            onError();
        }
    }

    /**
     * Writes the samples from startMs to endMs into the file. The start moves back to the sync
     * sample at or before it, so that the cut begins on a key frame.
     */
    private void trim(long startMs, long endMs, File file) throws IOException {
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(mVideoUri, "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
             FileOutputStream out = new FileOutputStream(file)) {
            Movie movie = MovieCreator.build(new FileDataSourceImpl(in.getChannel()));
            List<Track> tracks = movie.getTracks();
            for (Track track : tracks) {
                long[] syncSamples = track.getSyncSamples();
                if (syncSamples != null && syncSamples.length > 0) {
                    // The samples before this index start at or before startMs.
                    int before = sampleAt(track, startMs + 1);
                    long sync = syncSamples[0];
                    for (long number : syncSamples) {
                        // Sync sample numbers start at 1.
                        if (number <= before) {
                            sync = number;
                        }
                    }
                    long[] durations = track.getSampleDurations();
                    long units = 0;
                    for (int i = 0; i < sync - 1; i++) {
                        units += durations[i];
                    }
                    startMs = units * 1000 / track.getTrackMetaData().getTimescale();
                    break;
                }
            }
            List<Track> cropped = new ArrayList<>();
            for (Track track : tracks) {
                cropped.add(new CroppedTrack(track, sampleAt(track, startMs),
                        sampleAt(track, endMs)));
            }
            movie.setTracks(cropped);
            Container container = new DefaultMp4Builder().build(movie);
            container.writeContainer(out.getChannel());
        }
    }

    /**
     * The index of the first sample of the track that starts at or after the given time.
     */
    private static int sampleAt(Track track, long ms) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long units = 0;
        int i = 0;
        while (i < durations.length && units * 1000 < ms * timescale) {
            units += durations[i++];
        }
        return i;
    }

    private void onError() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
}
