/*
 * Response holder whose result is a list of LightChatee, built on JSONResponseListAbstract;
 * getResult returns whatever list was set, or null before any.
 */
package tr.com.elrelix.etkinlik.helper.json;

import java.util.List;

import tr.com.elrelix.etkinlik.model.helper.LightChatee;
import tr.com.elrelix.tools.json.JSONResponseListAbstract;

public class JSONResponseListLightChatee extends JSONResponseListAbstract<LightChatee> {
	
	private List<LightChatee> result;
	
	@Override
	public List<LightChatee> getResult() {
		return result;
	}
	
	@Override
	public void setResult(List<LightChatee> result) {
		this.result = result;
	}
}
