/*
 * A HashMap whose key set comes back sorted, with a lookup that collects up to a given number of
 * entries whose keys start with a typed prefix, ignoring case.
 */
package obtaRen.control;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class LikeHashMap extends HashMap{

	@Override
	public Set keySet() {
		/* 返回按key排序的keyset副本 */
		Set set = super.keySet();
		TreeSet tSet = null;
		if (set != null) {
			tSet = new TreeSet(set);
		}
		return tSet;
	}

	@SuppressWarnings("unchecked")
	public LikeHashMap get(String key, boolean like,int vCount) {
		LikeHashMap selectedMapList = new LikeHashMap();
		String stringlike = "";	
		if(like){
			TreeSet<String> treeSet = (TreeSet<String>)this.keySet();
			
			 int sotr = 0;
			 Pattern pattern = Pattern.compile("[0-9]*");
			
			 if(ifZM(key)) sotr = 1;
			 else if(pattern.matcher(key).matches()) sotr = 2;

			for(String string: treeSet){
				stringlike = string;
				if(sotr ==1){
					
				}else if(sotr ==2){					
					// "s_sz" is removed before "sz", so digit input "399" matches key
					// "s_sz399001"; the reverse order would leave "s_399001".
					stringlike = string.replace("s_sz", "").replace("s_sh", "").replace("sz", "").replace("sh", "");
				}				
				if(!stringlike.toLowerCase().startsWith(key.toLowerCase())){
					continue;
				}
				selectedMapList.put(string, this.get(string));
				if(selectedMapList.size() == vCount){
					break;
				}
			}
		}else{
			selectedMapList.put(key, this.get(key));
		}
		return selectedMapList;
	}	
	
	public static boolean ifZM(String s) {
		boolean ifZM = true;
		 char c;
		for (int x = 0; x < s.length(); x++) {
		c = s.charAt(x);	
			if ((c < 'A') || (c > 'Z' && c < 'a') || (c > 'z')) {
				ifZM = false;
				break;
			}
		}
		return ifZM;
	}	
}
