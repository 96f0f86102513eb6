/*
 * Stores received messages in arrival order as name and text pairs, added from parallel arrays and
 * read or removed by list index.
 */
package lannotia.data;

import java.util.ArrayList;
import java.util.List;

//受け取ったメッセージを保持するクラスです．
public class MessageList {

	//メッセージのリストです．
	private List<MessageData> messageList = new ArrayList<MessageData>();
	//MessageDataです．
	private class MessageData {

		String name,message;
		//MessageData:コンストラクタです．
		MessageData(String setName, String setMessage){
			name = setName; message = setMessage;
		}
	}
	//addMessage:メッセージを追加します．名前とメッセージの数が異なるときは何もしません．
	public void addMessage(String[] setName, String[] setMessage){
		// A length mismatch adds nothing; otherwise the pairs are appended in array order.
		if(setName.length != setMessage.length) return;
		int AddCount = setName.length;
		for(int i=0;i<AddCount;i++) messageList.add(new MessageData(setName[i], setMessage[i]));
	}
	//deleteMessage:指定したインデックスのメッセージを削除します．
	public void deleteMessage(int[] dellist){
		int DelCount = dellist.length;
		// Nothing is deleted for an empty array or for more indices than messages, and an equal
		// pair of indices returns from the sort loop before any removal.
		if(DelCount > 0 && DelCount <= messageList.size()){
			for(int i=0;i<DelCount;i++){
				// Sorts dellist ascending in place, so the caller sees its array reordered.
				for(int j=i+1;j<DelCount;j++){
					if(dellist[i] == dellist[j]) return;
					else if(dellist[i] > dellist[j]){
						int k = dellist[i];
						dellist[i] = dellist[j];
						dellist[j] = k;
					}
				}
				// Checked once the swaps have put the index in its place.
				if(dellist[i] < 0 || dellist[i] >= messageList.size()) return;
			}
			//後ろから削除してインデックスのずれを防ぎます．
			for(int i=DelCount-1;i>=0;i--) messageList.remove(dellist[i]);
		}
	}
	//readMessage:メッセージの名前と本文を読み込みます．範囲外のときはnullを返します．
	public String[] readMessage(int Index){
		String[] result = new String[2];
		// Valid indices run from 0 to count()-1; the name goes in slot 0 and the text in slot 1.
		if(Index < 0 || Index >= messageList.size()) return null;
		result[0] = messageList.get(Index).name;
		result[1] = messageList.get(Index).message;
		return result;
	}
	//count:メッセージ数を返します．
	public int count(){
		return messageList.size();
	}


}
