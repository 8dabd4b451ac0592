package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.host.ExampleHost;
import kd.bos.orm.DataStore;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;

/** What the job tests share: an empty store before each test, the example host, seed files and their variants. */
abstract class JobFixture {
	@BeforeEach
	void reset() throws Exception {
		// Every test starts from an empty store; a test that seeds twice resets in between.
		DataStore.reset();
	}

	/** The example host on the seed file, running the command. */
	static Object host(String seed, String... command) throws Exception {
		// The seed path goes first and the command follows it.
		String[] args = new String[command.length + 1];
		args[0] = seed;
		System.arraycopy(command, 0, args, 1, command.length);
		return ExampleHost.run(args);
	}

	/** The file's text with the given texts replaced (pairs of old, new; each old one must be there). */
	static String text(String file, String... replace) throws Exception {
		String s = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		for (int i = 0; i < replace.length; i += 2) {
			// A replacement whose old text is missing fails the test instead of running on the
			// unchanged seed.
			assertTrue(s.contains(replace[i]), replace[i]);
			s = s.replace(replace[i], replace[i + 1]);
		}
		return s;
	}

	/** A seed file for the host: the file with the given texts replaced. */
	static String seedWith(String file, String... replace) throws Exception {
		// The host takes a path, so the edited text is written to a temporary file.
		Path tmp = Files.createTempFile("seed", ".json");
		Files.write(tmp, text(file, replace).getBytes(StandardCharsets.UTF_8));
		return tmp.toString();
	}

	/** Loads the file, with the given texts replaced, into the store. */
	static void seed(String file, String... replace) throws Exception {
		DataStore.loadSeed(text(file, replace));
	}

	/** A request context of the first account, as a calc run has. */
	static void accountContext() {
		// get(0) throws when the environment has no account.
		Account account = AccountUtils.getAllAccountsOfCurrentEnv().get(0);
		RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), null);
	}

	static Date at(String s) throws Exception {
		// Text longer than ten characters is read with hours and minutes, shorter text as a date
		// only, both in the default time zone.
		return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(s);
	}

	static RSMapping mapping(RequireRowData require, String qty) {
		RSMapping m = new RSMapping();
		m.setRequire(require);
		m.setrQty(new BigDecimal(qty));
		return m;
	}
}
