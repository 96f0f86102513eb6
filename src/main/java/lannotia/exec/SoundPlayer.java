/*
 * Holds one block of raw audio bytes with its AudioFormat and plays it through a new Java Sound
 * SourceDataLine on each playSound call; setSound swaps both at once, and both must be non-null
 * before playing.
 */
package lannotia.exec;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

//読み込んだ音声データを鳴らすクラスです．
public class SoundPlayer {

	//音声データです．
	private byte[] sound;
	//音声データの形式です．
	private AudioFormat format;

	//SoundPlayer:コンストラクタです．
	public SoundPlayer(byte[] sound, AudioFormat format){
		setSound(sound, format);
	}
	//setSound:音声データと形式を設定します．
	public void setSound(byte[] sound, AudioFormat format){
		this.sound = sound; this.format = format;
	}
	/**
	 * 音声データを一度鳴らします．ラインは呼び出し元のスレッドで開くので，開けないときは呼び出し元に例外が返ります．
	 * 書き込みと終了は別のスレッドで行い，呼び出し元を鳴り終わるまで待たせません．
	 */
	public void playSound() throws LineUnavailableException{
		if(sound == null || format == null) throw new IllegalStateException("no sound");
		// Copying the field to a local ties this playback to the current array, even if setSound
		// runs before the thread writes.
		final byte[] data = sound;
		final SourceDataLine line = AudioSystem.getSourceDataLine(format);
		line.open(format);
		line.start();
		new Thread(){
			public void run(){
				line.write(data, 0, data.length);
				line.drain();
				line.close();
			}
		}.start();
	}

}
