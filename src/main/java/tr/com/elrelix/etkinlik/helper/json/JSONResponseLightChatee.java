/*
 * Response holder whose result is one LightChatee; the type and other fields come from
 * JSONResponseAbstract.
 */
package tr.com.elrelix.etkinlik.helper.json;

import tr.com.elrelix.etkinlik.model.helper.LightChatee;
import tr.com.elrelix.tools.json.JSONResponseAbstract;

public class JSONResponseLightChatee extends JSONResponseAbstract<LightChatee> {
	
	private LightChatee result;
	
	@Override
	public LightChatee getResult() {
		return result;
	}
	
	@Override
	public void setResult(LightChatee result) {
		this.result = result;
	}
}
