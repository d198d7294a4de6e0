/*
 * Turns a CSS template into finished CSS by replacing $name theme variables with colors and
 * evaluating a fixed set of LESS-style color functions such as darken, mix and override. The
 * constructor builds one variable table from schema defaults, then fixed colors, then caller
 * settings, each later source overwriting earlier ones. process scans the template one line at a
 * time with a small character cursor. processLine copies plain text through and hands variables
 * and recognised color functions to evaluateColor and evaluateNumber, which call each other
 * through function parameters. Unknown variable names are collected and logged only when debugging
 * is on.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.util.Log;

/**
 * Expands theme variables and LESS-style color functions in a CSS template.
 */
public class ThemeTemplateProcessor {
	/**
	 * Characters accepted after '#' by readColorLiteral; any other character ends the literal.
	 */
	private static final String HEX_DIGITS = "0123456789ABCDEFabcdef";
	/**
	 * Name/value pairs added after the schema defaults, so they replace a schema default of the
	 * same name but are themselves replaced by theme settings.
	 */
	private static final String[][] FIXED_COLORS = new String[][] { { "tooltip-color", "#000000" }, { "tooltip-bg", "#EEEE00" }, { "builtin-field-color", "#35C552" }, { "user-field-color", "#C55235" }, { "metadata-field-color", "#C535C5" }, { "player-duration", "#DDDDDD" }, { "player-controls-bg", "#000000" }, { "player-controls", "#FFFFFF" }, { "transparent", "#00000000" } };

	/**
	 * Single-character cursor over one string: c holds the current character, and eof becomes true
	 * once a read goes past the end, leaving c on the last character read.
	 */
	private class StringReader {
		private String text;
		private int index;

		public char c;
		public boolean eof;


		/**
		 * Primes c with the first character; for an empty string eof is true at once and c keeps
		 * its default value.
		 */
		public StringReader(String text) {
			this.text = text;
			index = 0;

			eof = this.text.length() > 0;
			readChar();
		}

		/**
		 * Moves to the next character, or returns false without changing c when the text is used
		 * up; every read loop stops on this return value.
		 */
		private boolean readChar() {
			if (index < text.length()) {
				c = text.charAt(index++);
				this.eof = false;
				return true;
			} else {
				this.eof = true;
				return false;
			}
		}

		/**
		 * Stops on the final character even if it is whitespace and never sets eof, so callers
		 * then see that last character rather than end of text.
		 */
		public void eatWhiteSpace() {
			while (Character.isWhitespace(c) && (index < text.length())) {
				c = text.charAt(index++);
			}
		}
	}

	/**
	 * Split on newline, which drops trailing empty lines; process puts a newline back after every
	 * line.
	 */
	private String[] lines;

	// Debugging info:
	private Set<String> uniqueVariables = new HashSet<String>();

	/**
	 * Variable name without its '$' mapped to a string value; a null value counts as undefined.
	 */
	private Map<String, String> themeVariables;

	private boolean DEBUG = Boolean.getBoolean("catdv.debugThemes");


	public ThemeTemplateProcessor(String cssTemplate, Map<String, Object> themeSettings) {
		this.lines = cssTemplate.split("\n");

		// Add default values:
		this.themeVariables = new HashMap<String, String>();
		for (WebWorkspaceData.SWebWorkspaceSchemaItem schemaItem : WebWorkspaceData.getWebThemeSchema()) {
			themeVariables.put(schemaItem.name, (String) schemaItem.defaultValue);
		}
		for (String[] nameDefault : FIXED_COLORS) {
			themeVariables.put(nameDefault[0], nameDefault[1]);
		}

		// Apply settings:
		for (Map.Entry<String, Object> entry : themeSettings.entrySet()) {
			// Settings go in last so they override both kinds of default; a null setting stores
			// null, which evaluateVariable and override treat as not defined.
			themeVariables.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
		}
	}


	/**
	 * Each line gets its own reader, so a function call cannot span lines.
	 */
	public String process() {
		StringBuilder sb = new StringBuilder();

		for (String line : this.lines) {
			StringReader rdr = new StringReader(line);
			sb.append(processLine(rdr)).append("\n");
		}

		// uniqueVariables is never cleared, so a later call also lists names found by earlier
		// calls.
		for (String variableName : uniqueVariables) {
			if (DEBUG) {
				Log.debug(variableName);
			}
		}

		return sb.toString();
	}


	/**
	 * Buffers identifier characters until a non-identifier character decides their fate. Example:
	 * "color: darken($bg, 10%);" buffers "color" and flushes it on ':', buffers "darken", sees '('
	 * and replaces "darken($bg, 10%)" with the evaluated color, then copies ';'. Digits pass
	 * straight through because a digit cannot start an identifier.
	 */
	private String processLine(StringReader rdr) {
		StringBuilder sb = new StringBuilder();
		StringBuilder maybeFunctionName = new StringBuilder();

		while (!rdr.eof) {
			// Identify functions:
			if (isCssIdentifierChar(maybeFunctionName.length() == 0, rdr.c)) {
				maybeFunctionName.append(rdr.c);
				rdr.readChar();

			} else if ((maybeFunctionName.length() > 0) && (rdr.c == '(')) {
				String functionName = maybeFunctionName.toString();

				// Names unknown to isColorFunction, like url or calc, keep their text, and the '('
				// is copied on the next pass of the loop.
				if (isColorFunction(functionName)) {
					// Functions like "fade", "mix", "darken" etc that return colors:
					List<String> parameters = readFunctionParameters(rdr);
					sb.append(evaluateColorFunction(functionName, parameters).toString());

				} else {
					// We have a true CSS function like "RGBa(...)" so treat it as just text:
					sb.append(functionName);	// Opening ( will be added by next iteration
				}

				// Clear text possible function name as it isn't a function after all:
				maybeFunctionName.delete(0, maybeFunctionName.length());

			} else {
				// Any other character ends the buffered identifier, which is emitted unchanged
				// before the character itself is handled.
				if (maybeFunctionName.length() > 0) {
					sb.append(maybeFunctionName);

					// Clear text possible function name as it isn't a function after all:
					maybeFunctionName.delete(0, maybeFunctionName.length());
				}

				// Look for variable substitutions:
				if (rdr.c == '$') {
					// readVariable leaves the reader on the first character after the name, so
					// nothing is consumed twice.
					String variable = readVariable(rdr);
					sb.append(evaluateVariable(variable).toString());
				} else {
					sb.append(rdr.c);
					rdr.readChar();
				}
			}
		}

		// Keep an identifier that ends the line:
		sb.append(maybeFunctionName);

		return sb.toString();
	}

	/**
	 * Reads one color expression: a $variable, a #hex literal, a nested function call, or a bare
	 * color name such as "beige" when an identifier has no '(' after it. Leading spaces left by
	 * parameter splitting are skipped first.
	 */
	private CssColorUtils.RGBA evaluateColor(StringReader rdr) {
		rdr.eatWhiteSpace();

		if (rdr.c == '$') {
			// A variable:
			String variable = readVariable(rdr);
			return evaluateVariable(variable);

		} else if (rdr.c == '#') {
			// A color literal:
			String colorLiteral = readColorLiteral(rdr);
			return new CssColorUtils.RGBA(colorLiteral);

		} else if (isCssIdentifierChar(true, rdr.c)) {
			// A function (which returns a color):
			String functionOrColorName = readIdentifer(rdr);

			if (rdr.c == '(') {
				List<String> parameters = readFunctionParameters(rdr);
				return evaluateColorFunction(functionOrColorName, parameters);
			} else {
				// Actually, the identifier is a color name like "beige":
				return new CssColorUtils.RGBA(functionOrColorName);
			}

		} else {
			throw new RuntimeException("Expected variable, function or color literal ('" + rdr.text + "' $" + rdr.index + ")");
		}
	}

	/**
	 * A '-' is accepted only as the first character; an identifier must be a channel function like
	 * red(...) followed by its parentheses.
	 */
	private double evaluateNumber(StringReader rdr) {
		rdr.eatWhiteSpace();

		if (Character.isDigit(rdr.c) || (rdr.c == '.') || (rdr.c == '-')) {
			// Simple number literal:
			String numberLiteral = readNumberLiteral(rdr);
			return Double.parseDouble(numberLiteral);

		} else if (isCssIdentifierChar(true, rdr.c)) {
			// A function which returns a number:
			String functionName = readIdentifer(rdr);
			List<String> parameters = readFunctionParameters(rdr);

			return evaluateNumberFunction(functionName, parameters);

		} else {
			throw new RuntimeException("Expected number literal ('" + rdr.text + "' $" + rdr.index + ")");
		}
	}

	/**
	 * The variable text still has its '$', which trim and substring(1) remove before lookup.
	 */
	private CssColorUtils.RGBA evaluateVariable(String variable) {
		// Is variable defined in Theme settings?
		String variableName = variable.trim().substring(1);
		String value = this.themeVariables.get(variableName);
		if (value == null) {
			if (DEBUG) {
				Log.debug("Unknown variable: '$" + variableName + "'");
			}

			// Undefined variables give a fixed placeholder color instead of failing, and the name
			// is kept for debug logging.
			this.uniqueVariables.add(variableName);
			return new CssColorUtils.RGBA("#FF9999");

		} else {
			return new CssColorUtils.RGBA(value);
		}
	}

	/**
	 * Each parameter string is parsed with a new reader, and too few parameters make get throw.
	 * Percentages become fractions, so darken($bg, 10%) passes 0.1.
	 */
	private CssColorUtils.RGBA evaluateColorFunction(String functionName, List<String> parameters) {
		if (functionName.equals("rgba")) {
			return CssColorUtils.rgba(evaluateNumber(new StringReader(parameters.get(0))), evaluateNumber(new StringReader(parameters.get(1))), evaluateNumber(new StringReader(parameters.get(2))), evaluateNumber(new StringReader(parameters.get(3))));

		} else if (functionName.equals("fade")) {
			return CssColorUtils.fade(evaluateColor(new StringReader(parameters.get(0))), evaluatePercentage(parameters.get(1)));

		} else if (functionName.equals("fadein")) {
			return CssColorUtils.fadein(evaluateColor(new StringReader(parameters.get(0))), evaluatePercentage(parameters.get(1)));

		} else if (functionName.equals("darken")) {
			return CssColorUtils.darken(evaluateColor(new StringReader(parameters.get(0))), evaluatePercentage(parameters.get(1)));

		} else if (functionName.equals("lighten")) {
			return CssColorUtils.lighten(evaluateColor(new StringReader(parameters.get(0))), evaluatePercentage(parameters.get(1)));

		} else if (functionName.equals("spin")) {
			return CssColorUtils.spin(evaluateColor(new StringReader(parameters.get(0))), evaluateNumber(new StringReader(parameters.get(1))));

		} else if (functionName.equals("mix")) {
			return CssColorUtils.mix(evaluateColor(new StringReader(parameters.get(0))), evaluateColor(new StringReader(parameters.get(1))), evaluatePercentage(parameters.get(2)));

		} else if (functionName.equals("grayscale")) {
			return CssColorUtils.grayscale(evaluateColor(new StringReader(parameters.get(0))));

		} else if (functionName.equals("foreground")) {
			return CssColorUtils.foreground(evaluateColor(new StringReader(parameters.get(0))));

		} else if (functionName.equals("override")) {
			// Use the theme variable named by the second parameter if it is defined, otherwise the first parameter:
			CssColorUtils.RGBA defaultColor = evaluateColor(new StringReader(parameters.get(0)));

			// Dropping the first character turns " $accent" into "accent". Only the table is
			// consulted, so an undefined name falls back to the first parameter, not to the
			// placeholder color.
			String overrideVariableName = parameters.get(1).trim().substring(1);
			String overrideValue = this.themeVariables.get(overrideVariableName);
			return overrideValue == null ? defaultColor : new CssColorUtils.RGBA(overrideValue);

		} else {
			throw new RuntimeException("Unknown function ('" + functionName + "')");
		}
	}

	private boolean isColorFunction(String functionName) {
		if (functionName.equals("fade")) {
			return true;
		} else if (functionName.equals("fadein")) {
			return true;
		} else if (functionName.equals("rgba")) {
			return true;
		} else if (functionName.equals("darken")) {
			return true;
		} else if (functionName.equals("lighten")) {
			return true;
		} else if (functionName.equals("spin")) {
			return true;
		} else if (functionName.equals("mix")) {
			return true;
		} else if (functionName.equals("grayscale")) {
			return true;
		} else if (functionName.equals("foreground")) {
			return true;
		} else if (functionName.equals("override")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Channel extractors that evaluateNumber uses when a number parameter starts with an
	 * identifier.
	 */
	private double evaluateNumberFunction(String functionName, List<String> parameters) {
		if (functionName.equals("red")) {
			return CssColorUtils.red(evaluateColor(new StringReader(parameters.get(0))));

		} else if (functionName.equals("green")) {
			return CssColorUtils.green(evaluateColor(new StringReader(parameters.get(0))));

		} else if (functionName.equals("blue")) {
			return CssColorUtils.blue(evaluateColor(new StringReader(parameters.get(0))));

		} else if (functionName.equals("alpha")) {
			return CssColorUtils.alpha(evaluateColor(new StringReader(parameters.get(0))));

		} else {
			throw new RuntimeException("Unknown function ('" + functionName + "')");
		}
	}

	/**
	 * Strips any '%' and divides by 100, so "10%" and "10" both give 0.1.
	 */
	private Double evaluatePercentage(String text) {
		double percentage = Double.parseDouble(text.trim().replace("%", ""));
		return percentage / 100.0;
	}

	/**
	 * Expects the reader on '('. Blank parameters are dropped and a comma after each parameter is
	 * skipped.
	 */
	private List<String> readFunctionParameters(StringReader rdr) {
		List<String> parameters = new ArrayList<String>();

		rdr.readChar();
		while (!rdr.eof && (rdr.c != ')')) {
			String parameter = readParameter(rdr);
			if (parameter.trim().length() > 0) {
				parameters.add(parameter);
			}

			if (rdr.c == ',') {
				rdr.readChar();
			}
		}
		// Consumes ')' so the caller resumes on the next character.
		rdr.readChar();

		return parameters;
	}

	/**
	 * Counts brackets so that in mix(fade($a, 50%), #fff, 20%) the first parameter is the whole
	 * "fade($a, 50%)"; leading spaces are kept.
	 */
	private String readParameter(StringReader rdr) {
		StringBuilder sb = new StringBuilder();

		int bracketNesting = 0;
		while (!rdr.eof && ((rdr.c != ')' && rdr.c != ',') || (bracketNesting > 0))) {
			sb.append(rdr.c);

			if (rdr.c == '(') {
				bracketNesting++;
			}

			if (rdr.c == ')') {
				bracketNesting--;
			}

			rdr.readChar();
		}

		return sb.toString();
	}

	/**
	 * Takes the current character unchecked, so callers must first check it can start an
	 * identifier.
	 */
	private String readIdentifer(StringReader rdr) {
		StringBuilder sb = new StringBuilder();

		sb.append(rdr.c);
		while (rdr.readChar() && isCssIdentifierChar(false, rdr.c)) {
			sb.append(rdr.c);
		}

		return sb.toString();
	}

	/**
	 * Only digits and '.' follow the first character, so units such as "px" or "%" end the
	 * literal.
	 */
	private String readNumberLiteral(StringReader rdr) {
		StringBuilder sb = new StringBuilder();

		sb.append(rdr.c);
		while (rdr.readChar() && (Character.isDigit(rdr.c) || (rdr.c == '.'))) {
			sb.append(rdr.c);
		}

		return sb.toString();
	}

	private String readColorLiteral(StringReader rdr) {
		StringBuilder sb = new StringBuilder();

		sb.append(rdr.c);
		while (rdr.readChar() && HEX_DIGITS.contains(Character.toString(rdr.c))) {
			sb.append(rdr.c);
		}

		return sb.toString();
	}

	/**
	 * After the '$' it accepts identifier characters including '-', so "$panel-bg" is one
	 * variable.
	 */
	private String readVariable(StringReader rdr) {
		StringBuilder variable = new StringBuilder();

		variable.append(rdr.c);

		while (rdr.readChar() && isCssIdentifierChar(false, rdr.c)) {
			variable.append(rdr.c);
		}

		return variable.toString();
	}

	/**
	 * The first character must be a Java identifier start other than '$', which leaves '$' to the
	 * variable branch; later characters may be digits, '-' or '$'.
	 */
	private boolean isCssIdentifierChar(boolean firstCharacter, char ch) {
		return ((firstCharacter && Character.isJavaIdentifierStart(ch) && ch != '$'))
				|| (!firstCharacter && (Character.isJavaIdentifierPart(ch) || ch == '-'));
	}
}
