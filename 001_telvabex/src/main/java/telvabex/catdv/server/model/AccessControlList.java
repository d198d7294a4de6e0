/*
 * Turns a JSON list of access rules into objects that decide which rules apply to a user and which
 * catalogs and clips each rule covers. Each rule combines user selectors, which must all match;
 * catalog selectors, of which any one may match and none means every catalog; optional clip
 * selectors; and a permission bitmap. Selector values can include `${...}` variables filled from
 * the current user's properties, and values with `*` or `$` are turned into regular expressions.
 * Rules are parsed from JSON through the nested constructors, and `serializeToJSON` writes them
 * back in the same shape. Each clip selector keeps its compiled pattern for the last user it saw
 * and the clip attribute it resolved.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.logic.PermissionManager;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializable;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.StringUtils;

public class AccessControlList implements JSONSerializable
{
	/**
	 * Set by either constructor. A failed parse leaves an empty array, so `getAccessRulesForUser`
	 * then returns no rules.
	 */
	private AccessRule[] accessRules;

	/**
	 * One piece of a tokenized selector value: either literal text, or the name written between
	 * `${` and `}`.
	 */
	public static class SelectorToken
	{
		public static final int TOKEN_LITERAL = 0;
		public static final int TOKEN_VARIABLE = 1;
		public int type;
		public String value;

		public SelectorToken(int type, String value)
		{
			this.type = type;
			this.value = value;
		}

		/**
		 * Gives the text between the first `[` and the last `]` of the variable name, or null when
		 * either bracket is missing.
		 */
		public String getFieldIdentifier()
		{
			return Selector.getFieldIdentifier(this.value);
		}
	}

	public static abstract class Selector implements JSONSerializable
	{
		public String field;
		public String[] values;

		/**
		 * Subclass constructors call this first, so `field` and `values` are set before any extra
		 * keys are read.
		 */
		public Selector(JSONObject jsonSelector)
		{
			this.field = jsonSelector.getString("field");
			this.values = jsonSelector.getStringArray("values");
		}

		@Override
		public String toString()
		{
			return JSONSerializer.serialise(this.serializeToJSON());
		}

		/**
		 * Null members are left out, so the output only has the keys that were present.
		 */
		@Override
		public JSONObject serializeToJSON()
		{
			JSONObject jsonSelector = new JSONObject();
			if (this.field != null)
				jsonSelector.put("field", this.field);
			if (this.values != null)
				jsonSelector.put("values", this.values);
			return jsonSelector;
		}

		/**
		 * Splits a value into literal and variable tokens in order. For example,
		 * `abc${user.name}*` gives the literal `abc`, the variable `user.name` and the literal
		 * `*`. An empty value gives an empty list.
		 */
		public static List<SelectorToken> tokenizeValue(String value)
		{
			List<SelectorToken> tokens = new ArrayList<SelectorToken>();
			int variableIndex;
			int currIndex = 0;
			do {
				variableIndex = value.indexOf("${", currIndex);
				if (variableIndex != -1) {
					if (variableIndex > currIndex) {
						String literal = value.substring(currIndex, variableIndex);
						tokens.add(new SelectorToken(SelectorToken.TOKEN_LITERAL, literal));
					}
					currIndex = variableIndex;

					int variableEndIndex = value.indexOf("}", variableIndex);
					if (variableEndIndex != -1) {
						currIndex = variableEndIndex + 1;
						String variable = value.substring(variableIndex+2, variableEndIndex);
						tokens.add(new SelectorToken(SelectorToken.TOKEN_VARIABLE, variable));
					}
					else {
						variableIndex = -1; // unterminated variable; keep the rest as a literal
					}
				}
			} while (variableIndex != -1);

			// Adds any text after the last closed variable, including an unterminated `${...`
			// tail.
			if (currIndex < value.length()) {
				tokens.add(new SelectorToken(SelectorToken.TOKEN_LITERAL, value.substring(currIndex)));
			}
			return tokens;
		}

		/**
		 * Returns null when the user or field is null, or when no user field matches. Three
		 * built-in names are read directly. Any other name is reduced to its bracketed identifier
		 * and looked up in the user's own fields; multi-value fields are split into one entry per
		 * line.
		 */
		protected String[] getUserFieldValue(SUser user, String field)
		{
			if (user != null && field != null) {
				if (field.equals("user.name")) {
					return new String[] { user.name };
				}
				else if (field.equals("user.realname")) {
					// A user without a real name falls back to the login name, so this never
					// yields a null real name for a named user.
					return new String[] { user.realname != null ? user.realname : user.name };
				}
				else if (field.equals("user.role")) {
					return new String[] { user.roleName };
				}
				else {
					String fieldIdentifer = getFieldIdentifier(field);
					if (fieldIdentifer != null && user.fields != null) {
						for (SField uf : user.fields) {
							if (uf.fieldDefinition.identifier.equals(fieldIdentifer))
								return uf.fieldDefinition.isMultivalue ? uf.value.split("\\n") : new String[] { uf.value };
						}
					}
				}
			}
			return null;
		}

		/**
		 * For `x[abc]` this returns `abc`. It uses the first `[` and the last `]`, and returns
		 * null if either bracket is missing.
		 */
		protected static String getFieldIdentifier(String longFieldIdentifier)
		{
			int leftBracket = longFieldIdentifier.indexOf("[");
			int rightBracket = longFieldIdentifier.lastIndexOf("]");
			if (leftBracket != -1 && rightBracket != -1) {
				return longFieldIdentifier.substring(leftBracket+1, rightBracket);
			}
			return null;
		}
	}

	public static class UserSelector extends Selector implements JSONSerializable
	{
		public UserSelector(JSONObject jsonSelector)
		{
			super(jsonSelector);
		}

		/**
		 * True when any selector value exactly equals any value the user holds for the field; the
		 * comparison is case-sensitive. A missing user value or a missing value list gives false.
		 */
		public boolean matchesUser(SUser user)
		{
			String[] userFieldValues = this.getUserFieldValue(user, this.field); // get matching user property of the supplied user
			if (userFieldValues != null && this.values != null) {
				for (String value : values) {
					for (String userFieldValue : userFieldValues) {
						if (userFieldValue.equals(value)) // check if one of the property values for selector matches
							return true;
					}
				}
			}
			return false;
		}
	}

	public static class CatalogSelector extends Selector implements JSONSerializable
	{
		public CatalogSelector(JSONObject jsonSelector)
		{
			super(jsonSelector);
		}

		/**
		 * Tries each selector value in turn and returns on the first hit. Plain values are
		 * compared for exact equality. Values with `*` or `$` become a regex: literal parts are
		 * escaped, and each variable is replaced by the user's escaped value, or by `(a|b)` when
		 * the user field has the values `a` and `b`.
		 */
		public boolean matchesCatalog(SCatalog catalog, SUser currentUser)
		{
			String catalogFieldValue = getCatalogFieldValue(catalog, this.field); // get matching catalog property of the supplied catalog
			if (catalogFieldValue != null && this.values != null) {
				for (String value : values) {
					if (value.matches(".*[*$].*")) { // if the values contain special selector characters
						StringBuilder matchRegex = new StringBuilder();
						List<SelectorToken> tokens = tokenizeValue(value);
						for (SelectorToken token : tokens) {
							if (token.type == SelectorToken.TOKEN_LITERAL) {
								matchRegex.append(StringUtils.escapeRegExpLiteralWithWildcards(token.value));
							}
							else { // token.type == SelectorToken.TOKEN_VARIABLE
								// A variable that resolves to nothing adds nothing to the regex.
								// For example, `${user.role}` for a user without a role gives an
								// empty pattern, which matches only an empty catalog value.
								String[] fieldValues = this.getUserFieldValue(currentUser, token.value); // get matching user property
								if (fieldValues != null && fieldValues.length > 0) {
									if (fieldValues.length == 1) {
										matchRegex.append(StringUtils.escapeRegExpLiteral(fieldValues[0]));
									}
									else { // multi-value; convert pattern to regexp expression
										matchRegex.append("(");
										for (int i = 0; i < fieldValues.length; i++) {
											String fieldValue = fieldValues[i];
											if (i > 0) matchRegex.append("|");
											matchRegex.append(StringUtils.escapeRegExpLiteral(fieldValue));
										}
										matchRegex.append(")");
									}
								}
							}
						}
						// `String.matches` needs the whole catalog value to fit the pattern, not
						// just part of it.
						if (catalogFieldValue.matches(matchRegex.toString())) // check if matches pattern
							return true;
					}
					else if (catalogFieldValue.equals(value)) // otherwise check if catalog property equals one of the selector values
						return true;
				}
			}
			return false;
		}

		/**
		 * Works like `getUserFieldValue`, but it returns a single string and does not split
		 * multi-value fields. Returns null for a null field or when nothing is found.
		 */
		private String getCatalogFieldValue(SCatalog catalog, String field)
		{
			if (field != null) {
				if (field.equals("catalog.name")) {
					return catalog.name;
				}
				else if (field.equals("catalog.comment")) {
					return catalog.comment;
				}
				else if (field.equals("catalog.userName")) {
					return catalog.userName;
				}
				else if (field.equals("catalog.groupName")) {
					return catalog.groupName;
				}
				else {
					String fieldIdentifer = getFieldIdentifier(field);
					if (fieldIdentifer != null && catalog.fields != null) {
						for (SField cf : catalog.fields) {
							if (cf.fieldDefinition.identifier.equals(fieldIdentifer))
								return cf.value;
						}
					}
				}
			}
			return null;
		}
	}


	/**
	 * A clip selector grants one permission bit when a clip field does, or does not, match its
	 * pattern.
	 */
	public static class ClipSelector extends Selector implements JSONSerializable
	{
		/**
		 * Each permission is a separate bit. A permission name that is not recognised gives a mask
		 * of 0.
		 */
		public static final int PERM_VIEW = 0x0001;
		public static final int PERM_EDIT = 0x0002;
		public static final int PERM_DOWNLOAD_ORIG = 0x0004;
		public static final int PERM_DOWNLOAD_MEZZ = 0x0008;
		public static final int PERM_DOWNLOAD_PROXY = 0x0010;

		/**
		 * These are compared as whole values, not as bits, so `COND_NEVER` being 3 does not mean
		 * "both conditions".
		 */
		public static final int COND_IF_MATCHES = 0x0001;
		public static final int COND_IF_NOT_MATCHES = 0x0002;
		public static final int COND_NEVER = 0x0003;

		public String permission;
		public int condition;
		public int permissionMask;

		/**
		 * The pattern and the user it was built for are read and written only inside `synchronized
		 * (this)`.
		 */
		private Pattern cachedUserSelectorPattern = null;
		private SUser cachedPatternUser = null;
		/**
		 * Set on the first `matchesClip` call and not looked up again after that.
		 */
		private ClipAttribute clipFieldAttribute = null;

		public ClipSelector(JSONObject jsonSelector)
		{
			super(jsonSelector);
			this.permission = jsonSelector.getString("permission");
			// The condition defaults to `eq`. `false` means never and `ne` means not-matching; any
			// other text is treated as `eq`.
			String cond = jsonSelector.getString("condition", "eq");
			if (cond.equals("false"))
				this.condition = COND_NEVER;
			else if (cond.equals("ne"))
				this.condition = COND_IF_NOT_MATCHES;
			else
				this.condition = COND_IF_MATCHES;

			if (this.permission.equals("view"))
				this.permissionMask = PERM_VIEW;
			else if (this.permission.equals("edit"))
				this.permissionMask = PERM_EDIT;
			else if (this.permission.equals("download-orig"))
				this.permissionMask = PERM_DOWNLOAD_ORIG;
			else if (this.permission.equals("download-mezz"))
				this.permissionMask = PERM_DOWNLOAD_MEZZ;
			else if (this.permission.equals("download-proxy"))
				this.permissionMask = PERM_DOWNLOAD_PROXY;
			else
				this.permissionMask = 0;
		}

		/**
		 * Only the condition and permission are added to the base keys. `permissionMask` is not
		 * written, because the constructor rebuilds it from `permission`.
		 */
		@Override
		public JSONObject serializeToJSON()
		{
			JSONObject jsonClipSelector = super.serializeToJSON();
			jsonClipSelector.put("permission", this.permission);
			switch (this.condition) {
				case COND_IF_MATCHES: jsonClipSelector.put("condition", "eq"); break;
				case COND_IF_NOT_MATCHES: jsonClipSelector.put("condition", "ne"); break;
				case COND_NEVER: jsonClipSelector.put("condition", "false"); break;
			}
			return jsonClipSelector;
		}

		/**
		 * Only values[0] is used. It is compiled with variables resolved from the calling user,
		 * and that pattern is reused for later clips while the user stays the same. The resolved
		 * attribute is reused for every later clip and user. An absent value gives an empty
		 * pattern that matches only an empty field.
		 */
		public boolean matchesClip(DataContext context, SClip clip, SUser user)
		{
			// A `COND_NEVER` selector returns false here for every clip, before any pattern is
			// built.
			if (condition != COND_IF_MATCHES && condition != COND_IF_NOT_MATCHES)
				return false;

			Pattern userSelectorPattern;
			synchronized (this) {
			// The user is compared by reference, so a different `SUser` object for the same person
			// rebuilds the pattern.
			if (cachedUserSelectorPattern == null || cachedPatternUser != user) {
				String value = this.values != null && this.values.length > 0 ? this.values[0] : "";

				StringBuilder matchRegex = new StringBuilder();
				List<SelectorToken> tokens = tokenizeValue(value);
				for (SelectorToken token : tokens) {
					if (token.type == SelectorToken.TOKEN_LITERAL) {
						matchRegex.append(StringUtils.escapeRegExpLiteralWithWildcards(token.value));
					}
					else { // token.type == SelectorToken.TOKEN_VARIABLE
						String[] fieldValues = this.getUserFieldValue(user, token.value); // get matching user property
						if (fieldValues != null && fieldValues.length > 0) {
							if (fieldValues.length == 1) {
								matchRegex.append(StringUtils.escapeRegExpLiteral(fieldValues[0]));
							}
							else { // multi-value; convert pattern to regexp expression
								matchRegex.append("(");
								for (int i = 0; i < fieldValues.length; i++) {
									String fieldValue = fieldValues[i];
									if (i > 0) matchRegex.append("|");
									matchRegex.append(StringUtils.escapeRegExpLiteral(fieldValue));
								}
								matchRegex.append(")");
							}
						}
					}
				}
				cachedUserSelectorPattern = Pattern.compile(matchRegex.toString());
				cachedPatternUser = user;
			}
			userSelectorPattern = cachedUserSelectorPattern;
			}
			
			if (clipFieldAttribute == null) {
				clipFieldAttribute = Attributes.getClipAttributeByName(context, this.field);
			}

			boolean match = false;
			// A null field value leaves `match` false. With `ne`, a clip that has no value
			// therefore passes.
			Object objFieldValue = clipFieldAttribute.getValue(clip);
			if (objFieldValue != null) {
				String fieldValue = objFieldValue.toString();
				// For a multi-value field, each line is tested separately, and the loop stops at
				// the first line that matches.
				if (clipFieldAttribute.isMultiValue) {
					String[] values = fieldValue.split("\\n");
					for (int i=0; !match && i < values.length; ++i) {
						match = userSelectorPattern.matcher(values[i]).matches();
					}
				} else {
					match = userSelectorPattern.matcher(fieldValue).matches();
				}
			}
			return (condition == COND_IF_NOT_MATCHES) ? (!match) : match;
		}
	}


	/**
	 * One ACL entry: who it applies to, which permissions it carries, and which catalogs and clips
	 * it covers.
	 */
	public static class AccessRule implements JSONSerializable
	{
		public UserSelector[] userSelectors;
		public int permissions;
		public CatalogSelector[] catalogSelectors;
		public ClipSelector[] clipSelectors;

		public AccessRule(JSONObject jsonAccessRule)
		{
			// read user selectors
			JSONObject jsonUserSelector = jsonAccessRule.getJSONObject("userSelector"); // single user selector
			// A single `userSelector` object takes priority; the `userSelectors` array is read
			// only when it is absent.
			if (jsonUserSelector != null) {
				this.userSelectors = new UserSelector[1];
				this.userSelectors[0] = new UserSelector(jsonUserSelector);
			}
			else {
				JSONArray jsonUserSelectors = jsonAccessRule.getJSONArray("userSelectors");
				this.userSelectors = new UserSelector[jsonUserSelectors.size()];
				for (int i = 0; i < this.userSelectors.length; i++) {
					this.userSelectors[i] = new UserSelector(jsonUserSelectors.getJsonObject(i));
				}
			}

			// read permissions
			this.permissions = PermissionManager.convertJsonPermissionsToToBitmap(jsonAccessRule.getJSONArray("permissions"));

			// read catalog selectors
			JSONArray jsonTargetSelectors = jsonAccessRule.getJSONArray("targetSelectors");
			this.catalogSelectors = new CatalogSelector[jsonTargetSelectors.size()];
			for (int i = 0; i < this.catalogSelectors.length; i++) {
				this.catalogSelectors[i] = new CatalogSelector(jsonTargetSelectors.getJsonObject(i));
			}

			JSONArray jsonClipSelectors = jsonAccessRule.getJSONArray("clipSelectors");
			// Clip selectors are optional. When the key is absent the field stays null, which is
			// different from an empty array.
			if (jsonClipSelectors != null) {
				this.clipSelectors = new ClipSelector[jsonClipSelectors.size()];
				for (int i=0; i < this.clipSelectors.length; i++) {
					this.clipSelectors[i] = new ClipSelector(jsonClipSelectors.getJsonObject(i));
				}
			}
			else {
				this.clipSelectors = null;
			}
		}

		@Override
		public String toString()
		{
			return JSONSerializer.serialise(this.serializeToJSON());
		}

		@Override
		public JSONObject serializeToJSON()
		{
			JSONObject jsonAccessRule = new JSONObject();
			// Always written as the `userSelectors` array, even when the rule was parsed from a
			// single `userSelector`.
			jsonAccessRule.put("userSelectors", this.userSelectors);
			jsonAccessRule.put("permissions", PermissionManager.convertBitmapToPermissionSet(Integer.valueOf(this.permissions)));
			jsonAccessRule.put("targetSelectors", this.catalogSelectors);
			jsonAccessRule.put("clipSelectors", this.clipSelectors);
			return jsonAccessRule;
		}

		/**
		 * Every user selector must match. A rule with no user selectors applies to nobody.
		 */
		public boolean appliesTo(SUser user)
		{
			if (this.userSelectors == null || this.userSelectors.length == 0)
				return false;
			else {
				for (UserSelector userSelector : this.userSelectors) {
					if (!userSelector.matchesUser(user))
						return false;
				}
				return true;
			}
		}

		public boolean appliesToCatalog(SCatalog catalog, SUser currentUser)
		{
			// The empty-selector check comes before the null-catalog check, so a rule with no
			// catalog selectors passes even for a null catalog.
			if (this.catalogSelectors == null || this.catalogSelectors.length == 0) // null selectors applies to everything
				return true;
			else if (catalog == null) // no catalog so the selectors will not match
				return false;
			else {
				for (CatalogSelector targetSelector : this.catalogSelectors) {
					if (targetSelector.matchesCatalog(catalog, currentUser)) // have to pass user in so we can resolve user property selectors
						return true;
				}
				return false;
			}
		}
	}


	/**
	 * Any failure while parsing, including a top level that is not an array, leaves an empty rule
	 * set instead of throwing.
	 */
	public AccessControlList(String acl)
	{
		try {
			JSONArray jsonACL = (JSONArray) JSONDeserializer.deserialise(acl);
			this.accessRules = new AccessRule[jsonACL.size()];
			for (int i = 0; i < this.accessRules.length; i++) {
				this.accessRules[i] = new AccessRule(jsonACL.getJsonObject(i));
			}
		}
		catch (Exception e) {
			this.accessRules = new AccessRule[0];
			e.printStackTrace();
		}
	}

	public AccessControlList(List<AccessRule> accessRules)
	{
		// Copies the list into a new array, so changes made to the list later do not affect this
		// ACL.
		this.accessRules = accessRules.toArray(new AccessRule[accessRules.size()]);
	}

	/**
	 * Normalises the JSON by parsing each rule and serialising it again. A null or empty array
	 * gives null, and parse errors are passed to the caller rather than caught.
	 */
	public static String toACL(JSONArray jsonAccessRules)
	{
		if (jsonAccessRules != null && jsonAccessRules.size() > 0) {
			AccessRule[] accessRules = new AccessRule[jsonAccessRules.size()];
			for (int i = 0; i < accessRules.length; i++) {
				accessRules[i] = new AccessRule(jsonAccessRules.getJsonObject(i));
			}
			return JSONSerializer.serialise(accessRules);
		}
		return null;
	}

	@Override
	public String toString()
	{
		return JSONSerializer.serialise(this.serializeToJSON());
	}

	@Override
	public JSONArray serializeToJSON()
	{
		// Rules are written in their stored order.
		JSONArray jsonACL = new JSONArray();
		for (int i = 0; i < this.accessRules.length; i++) {
			jsonACL.add(this.accessRules[i].serializeToJSON());
		}
		return jsonACL;
	}

	/**
	 * Keeps the rules for which `appliesTo` is true, in their original order. When none apply the
	 * result is an empty array, not null.
	 */
	public AccessRule[] getAccessRulesForUser(SUser user)
	{
		List<AccessRule> accessRules = new ArrayList<AccessRule>();
		for (AccessRule accessRule : this.accessRules) {
			if (accessRule.appliesTo(user))
				accessRules.add(accessRule);
		}
		return accessRules.toArray(new AccessRule[accessRules.size()]);
	}

}
