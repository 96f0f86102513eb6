/*
 * Keeps an ordered list of members, each with a name, an id and a position that starts at -1,-1.
 * Reads and deletes go by list index, while position and name lookups go by id and stop at the
 * first match.
 */
package lannotia.data;

import java.util.ArrayList;
import java.util.List;

//参加メンバーのリストを管理するクラスです．
public class MemberList {

	//メンバー情報を保持するリストです．
	private List<MemberData> memberList = new ArrayList<MemberData>();
	//MemberDataクラスです．
	private class MemberData {

		//メンバー名とIDです．
		public String name,id;
		//メンバーの位置です．未設定のときは-1です．
		public int xPos = -1,yPos = -1;

		//MemberData:コンストラクタです．
		MemberData(String setName, String setid){
			name = setName; id = setid;
		}
	}
	//addMember:新しいメンバーを追加します．名前とIDの数が異なるときは何もしません．
	public void addMember(String[] setName, String[] setid){
		// The lengths are checked before anything is added, so a mismatch adds nothing; duplicate
		// ids are not rejected.
		if(setName.length != setid.length) return;
		int AddCount = setName.length;
		for(int i=0;i<AddCount;i++) memberList.add(new MemberData(setName[i], setid[i]));
	}
	//deleteMember:指定したインデックスのメンバーを削除します．
	public void deleteMember(int[] dellist){
		int DelCount = dellist.length;
		// An empty array, or more indices than there are members, deletes nothing.
		if(DelCount > 0 && DelCount <= memberList.size()){
			for(int i=0;i<DelCount;i++){
				// Exchange sort that leaves dellist ascending: {2,0,1} becomes {0,2,1} at i=0 and
				// {0,1,2} at i=1, so removing from the end keeps the lower indices valid.
				for(int j=i+1;j<DelCount;j++){
					if(dellist[i] == dellist[j]) return;
					else if(dellist[i] > dellist[j]){
						int k = dellist[i];
						dellist[i] = dellist[j];
						dellist[j] = k;
					}
				}
				// An out-of-range or duplicate index returns before anything is removed, though
				// the caller's array may already be partly reordered. Each index is checked once
				// the swaps have put it in its place.
				if(dellist[i] < 0 || dellist[i] >= memberList.size()) return;
			}
			//後ろから削除してインデックスのずれを防ぎます．
			for(int i=DelCount-1;i>=0;i--) memberList.remove(dellist[i]);
		}
	}
	//readMember:メンバーの名前とIDを読み込みます．範囲外のときはnullを返します．
	public String[] readMember(int index){
		String[] result = new String[2];
		if(index < 0 || index >= memberList.size()) return null;
		result[0] = memberList.get(index).name;
		result[1] = memberList.get(index).id;
		return result;
	}
	//setMemberPos:メンバーの位置を上書きします．
	public void setMemberPos(String id, int XPos, int YPos){
		for(MemberData data : memberList){
			// Only the first member with this id is updated; an unknown id changes nothing.
			if(data.id.equals(id)){
				data.xPos = XPos;data.yPos = YPos;
				break;
			}
		}
	}
	//getMemberPos:すべてのメンバーの名前と位置を返します．
	public Object[][] getMemberPos(){
		// Each row is name, x, y, with the coordinates boxed as Integer; unset positions read as
		// -1.
		Object[][] result = new Object[memberList.size()][3];
		for(int i=0;i<memberList.size();i++){
			result[i][0] = memberList.get(i).name;
			result[i][1] = memberList.get(i).xPos;
			result[i][2] = memberList.get(i).yPos;
		}
		return result;
	}
	//getMemberPos:指定したIDのメンバーの位置を返します．
	public int[] getMemberPos(String id){
		// If no member has this id, the result stays {0,0}, not the -1 used for an unset position.
		int[] result = new int[2];
		for(MemberData data : memberList){
			if(data.id.equals(id)){
				result[0] = data.xPos;result[1] = data.yPos;
				break;
			}
		}
		return result;
	}
	//getMemberName:指定したIDのメンバー名を返します．見つからないときはnullです．
	public String getMemberName(String id){
		String result = null;
		for(MemberData data : memberList){
			if(data.id.equals(id)){
				result = data.name;break;
			}
		}
		return result;
	}
	//count:メンバー数を返します．
	public int count(){
		return memberList.size();
	}


}
