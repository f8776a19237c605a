package fr.seldavia.ynp.androidlib.net;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Sends the user's interests ("dks"): they replace the keys of their group, or the ungrouped
 * ones when the group is null.
 */
public class YNPSendDiscriminatorKeysRequest extends YNPSendRequest {

	private final String group;
	private final List<String> dks;

	public YNPSendDiscriminatorKeysRequest(String baseUrl, String apiKey, String sharedSecret,
			SendRequestParameterProvider parameters, String group, List<String> dks) {
		super(baseUrl, "dks", apiKey, sharedSecret, parameters);
		this.group = group;
		this.dks = dks;
	}

	@Override
	protected void addParameters(StringBuilder body) throws UnsupportedEncodingException {
		add(body, "group", group);
		if (dks != null) {
			for (String dk : dks) {
				add(body, "dk", dk);
			}
		}
	}
}
