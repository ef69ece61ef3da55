package com.zalnolin.touchpoint.model.documents;

/**
 * An audio document ("type": "audio"); its content is the audio file, played from the device when downloaded and streamed otherwise.
 */
public class TPAudioDocument extends TPDocument {
}
