package telvabex.catdv.server.restapi;

import static telvabex.catdv.server.restapi.RestFixture.*;
import org.junit.jupiter.api.Test;

class ProbeTest {
	@Test
	void probe() throws Exception {
		Client c = new Client(systemUser());
		String[][] calls = {
			{"POST","cliplists","{\"name\":\"L1\",\"groupID\":0}"},
			{"GET","cliplists",null},
			{"GET","fields",null},
			{"GET","fields/types",null},
			{"GET","fields/objectclasses",null},
			{"GET","fieldgroups",null},
			{"GET","objectclasses",null},
			{"GET","objects?objectClass=foo",null},
			{"GET","views",null},
			{"GET","panels",null},
			{"GET","forms?formType=search",null},
			{"GET","viewsets",null},
			{"GET","formsets",null},
			{"GET","panelsets",null},
			{"GET","users",null},
			{"GET","groups",null},
			{"GET","roles",null},
			{"GET","settings/15",null},
			{"GET","reports",null},
			{"GET","workspaces",null},
			{"GET","themes",null},
			{"GET","smartfolders",null},
			{"GET","sharedlinks",null},
			{"GET","chat/channels",null},
			{"GET","chat/boxes",null},
			{"GET","auditlog",null},
			{"GET","jobs",null},
			{"GET","services",null},
			{"GET","mediastores",null},
			{"GET","mediastores/pathtypes",null},
			{"GET","notifications",null},
			{"GET","commands",null},
			{"GET","basket",null},
			{"GET","suggest/abc",null},
			{"GET","suggest?text=abc",null},
			{"GET","clips?fmt=fcp7&catalogID=1",null},
		};
		for (String[] call : calls) {
			var r = c.send(call[0], call[1], call[2]);
			String body = new String(r.body(), "UTF-8");
			System.out.println("PROBE " + call[0] + " " + call[1] + " -> " + r.statusCode() + " " + (body.length() > 300 ? body.substring(0, 300) : body));
		}
	}
}
