/*
 * Holds one terminal shortcut: its display settings, the command to run and, for SSH shortcuts,
 * host, user and password. The full constructor, which clone also goes through, unpacks a command
 * written as "@SSH:host[:port]&user&password=command" into separate fields via parseSpec and
 * HostSpec, so a stored SSH shortcut comes back with a plain command. Shortcuts sort by priority,
 * then by index, and getSize falls back to 16 when the stored size text is not a number.
 */
package de.hp.terminalshortcut.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Shortcut implements Comparable<Shortcut> {
	private int index;
	private String name;
	private String command;
	private String host;
	private String password;
	private String type;
	private String variables;
	private String user;
	private String sizeText;

	private int iconId;
	private int priority;
	private boolean confirm;
	private int output;

	private int useSu;

	public Shortcut() {

	}

	/**
	 * Builds a new shortcut with defaults: priority 100, output on, no su, no confirm and
	 * placeholder login fields. A type of 1 marks it SSH, and any other value leaves type empty,
	 * which getType reports as 2. The command is kept as given and not split.
	 */
	public Shortcut(String name, String command, byte type) {
		this.name = name;
		iconId = 0;
		priority = 100;
		useSu = 0;
		output = 1;
		confirm = false;

		if (type == 1)
			this.type = "SSH";
		else
			this.type = "";

		this.command = command;
		this.variables = "";
		this.sizeText = "";
		this.host = "127.0.0.1:25";
		this.user = "user";
		this.password = "password";
	}

	/**
	 * Result of splitting an SSH command; a match fills every field, and the port stays 22 when
	 * the host text has no port.
	 */
	private static class HostSpec {
		public int port = 22;
		public String host = "error";
		public String user = "error";
		public String password = "error";
		public String command = "error";

		/**
		 * Example: "srv:2222" gives host srv and port 2222, while "srv" keeps port 22. "srv:"
		 * splits to one part, so the host becomes "srv:" unchanged, and a non-numeric port throws
		 * NumberFormatException.
		 */
		public void parseHostPort(String str) {
			if (str.contains(":")) {
				String[] arr = str.split(":");
				if (arr.length > 1) {
					host = arr[0];
					port = Integer.valueOf(arr[1]);
					return;
				}
			}
			host = str;
		}
	}

	public Shortcut(int index, String name, String command, int iconId,
			int priority, int useSu, int output, String password,
			boolean confirm, String type, String variables, String size,
			String host, String user) {
		this.index = index;
		this.name = name;
		this.command = command;
		this.iconId = iconId;
		this.priority = priority;
		this.useSu = useSu;
		this.output = output;
		this.password = password;
		this.confirm = confirm;
		this.type = type;
		this.variables = variables;
		this.sizeText = size;
		this.host = host;
		this.user = user;

		applyParsedSpec();
	}

	// Splits a command of the form "@SSH:host&user&password=command" into its parts.
	private HostSpec parseSpec(String command) {

		HostSpec spec = new HostSpec();
		if (this.getType() == 1) {
			// The groups before the command are reluctant, so the split uses the first two '&' and
			// the first '=' after them: the command may hold these characters, and the password '&'.
			Pattern pattern = Pattern.compile("@SSH:(.*?)&(.*?)&(.*?)=(.*)");
			// Newlines are swapped for a marker because '.' does not match line breaks by default,
			// which lets the last group take a multi-line command; the marker is turned back into
			// newlines below.
			Matcher matcher = pattern.matcher(command.replace("\n",
					"&&NEWLINE&&"));

			if (matcher.matches()) {
				spec.parseHostPort(matcher.group(1));
				spec.user = matcher.group(2);
				spec.password = matcher.group(3);
				spec.command = matcher.group(4).replace("&&NEWLINE&&", "\n");
				return spec;
			}
		}
		return null;

	}

	private void applyParsedSpec() {
		HostSpec spec = parseSpec(this.command);
		if (this.getType() == 1 && spec != null) {
			this.password = spec.password;
			// Host and port are joined again, so "@SSH:srv&root&pw=ls" stores host "srv:22", user
			// root, password pw and command ls.
			this.host = spec.host + ":" + spec.port;
			this.user = spec.user;
			this.command = spec.command;
		}
	}

	/**
	 * Orders by ascending priority, then by index for equal priorities; e.g. priorities 50 and 100
	 * put the 50 first.
	 */
	@Override
	public int compareTo(Shortcut other) {
		if (this.getPriority() != other.getPriority())
			return Integer.valueOf(this.getPriority()).compareTo(other.getPriority());

		return Integer.valueOf(this.getIndex()).compareTo(other.getIndex());
	}

	public String getCommand() {
		return command;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	/**
	 * Any size text that is not an int, including the empty default from the short constructor,
	 * yields 16.
	 */
	public int getSize() {
		try {
			return Integer.parseInt(sizeText);
		} catch (NumberFormatException e) {
			return 16;
		}
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setOutput(boolean output) {
		this.output = output ? 1 : 0;
	}

	public String getCommandText() {
		return command;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUseSu(boolean useSu) {
		this.useSu = useSu ? 1 : 0;
	}

	@Override
	public Shortcut clone() {
		return new Shortcut(index, name, command, iconId, priority, useSu,
				output, password, confirm, type, variables, sizeText, host,
				user);
	}

	public String getHost() {
		return host;
	}

	public void setSize(int size) {
		this.sizeText = size + "";
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getIndex() {
		return index;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getIconId() {
		return iconId;
	}

	public void setVariables(String variables) {
		this.variables = variables;
	}

	public String getName() {
		return name;
	}

	public boolean isConfirm() {
		return confirm;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean isOutput() {
		return output == 1;
	}

	// 1 for SSH shortcuts, 2 for all others
	public byte getType() {
		return type.equals("SSH") ? (byte) 1 : (byte) 2;
	}

	public boolean isUseSu() {
		return useSu == 1;
	}

	public String getUser() {
		return this.user;
	}

	public String getVariables() {
		return variables;
	}

	public int getPriority() {
		return priority;
	}
}
