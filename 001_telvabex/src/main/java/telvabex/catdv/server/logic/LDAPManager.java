package telvabex.catdv.server.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.model.FieldCollection;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.util.SetUtils;
import telvabex.util.SortedEnumeration;
import telvabex.util.StringUtils;

public class LDAPManager {

    public static class LDAPException extends Exception {
        // Exception we throw for errors we expect to present to the user
        // E.g 'failed to log on'
        public LDAPException(String msg) {
            super(msg);
        }

        public LDAPException(String msg, Exception cause) {
            super(msg, cause);
        }
    }

    private static class LDAPUser {
        public String userPrincipal; // the full domain account, 'name@domain'
        public String username; // the part of the user principal before '@'
        // names of the groups the user is a member of, e.g. 'Domain Admins'
        public Set<String> groups;
    }

    public static class LDAPNode {
        public String name, DN;
        public Attributes attributes;

        public LDAPNode(String name, String DN, Attributes attributes) {
            this.name = name;
            this.DN = DN;
            this.attributes = attributes;
        }
    }

    public static class GroupMapping {
        public String[] ldapGroups;
        public String catDVRole;

        public GroupMapping(String[] ldapGroups, String catDVRole) {
            this.ldapGroups = ldapGroups;
            this.catDVRole = catDVRole;
        }
    }

    /**
     * Creating the context opens the anonymous connection. Success means no exception was thrown,
     * and the context is closed at once.
     */
    public static void testConnection(String ldapUrl) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.SECURITY_AUTHENTICATION, "none");

        DirContext directoryContext = null;
        try {
            // 1) Create directory context (i.e. Active Directory or OpenLDAP) using the anonymous connection
            directoryContext = new InitialDirContext(env);
        }
        finally {
            if (directoryContext != null) {
                directoryContext.close();
            }
        }
    }

    public static LoginUser logon(DataContext context, String userPrincipal, String password) throws Exception {
        boolean updateUser = false; // true if we changed something

        LDAPUser ldapUser = getLDAPUser(context, userPrincipal, password);

        // Check if we're allowed to log on...
        String requiredGroup = getRequiredGroup();
        // The name must match a collected group name exactly. For Active Directory those are CN
        // values.
        if (requiredGroup != null) {
            // Can only login if we're in this LDAP group
            if (!ldapUser.groups.contains(requiredGroup))
                throw new RuntimeException("You must be a member of the '" + requiredGroup + "' group to log onto CatDV Server");
        }

        // Build a LoginUser
        // (Find or link to an existing user or build one)
        LoginUser catdvUser = PermissionsData.getLoginUser(context, userPrincipal);
        if (catdvUser == null) {
            SUser newUser = new SUser(-1);
            newUser.name = ldapUser.userPrincipal; // the user name field in the SUser

            // A new user exists only in memory here. It is written by saveLoginUser below because
            // updateUser is set.
            newUser.password = 0; // clear the password
            newUser.notes = "LDAP linked account"; //  the notes field in the SUser
            updateUser = true;
            catdvUser = new LoginUser(newUser);
        } else {
            if (catdvUser.isInactive()) {
                throw new RuntimeException("This user account has been de-activated.");
            }
        }

        // Role names are matched exactly; if two roles share a name, the later one wins in the
        // lookup.
        List<SRole> catdvRoles = PermissionsData.getRoles(context, -1);
        Map<String, SRole> roleLookup = new Hashtable<String, SRole>();
        for (SRole role : catdvRoles)
            roleLookup.put(role.name, role);

        // Map LDAP Groups to CatDV Role
        System.out.println("User: '" + ldapUser.username + "'");
        for (String group : ldapUser.groups)
            System.out.println("- Member of: '" + group + "'");
        boolean validRoleFound = false;
        GroupMapping[] groupMappings = getGroupMap();
        for (int i = 0; i < groupMappings.length; i++) {
            GroupMapping groupMapping = groupMappings[i];
            // A mapping applies only if the user holds every group it lists. The first mapping
            // whose role exists is taken, and a mapping naming an unknown role is logged and
            // skipped.
            if (ldapUser.groups.containsAll(Arrays.asList(groupMapping.ldapGroups))) {
                SRole role = roleLookup.get(groupMapping.catDVRole);
                if (role != null) {
                    System.out.println("Set '" + catdvUser.getName() + "' role to '" + groupMapping.catDVRole + "'");
                    validRoleFound = true;

                    // The user is marked for saving only when the mapped role differs from the
                    // current one.
                    if (catdvUser.getRoleID() != role.ID) {
                        catdvUser.setRoleID(role.ID);
                        updateUser = true;
                    }
                    break;
                } else
                    System.out.println("ERROR: Bad LDAP Mapping: '" + groupMapping.catDVRole + "' is not a valid CatDV role");
            }
        }

        // Make sure a field exists on the database for the groups field
        maybeCreateLDAPGroupsField(context);

        // This loads all the custom fields associated with this user
        FieldCollection userFields = new FieldCollection(catdvUser.getFields(), 6, FieldData.getFieldDefinitionLookupByID(context));

        // Are the LDAP groups changed since last logged on?
        // this is possible ... if an LDAP admin has modified the user account.
        String savedGroups = userFields.getFieldValue(context, "ldap.groups");
        // The comparison is set-based, so a different order of the stored, newline-joined names
        // does not count as a change.
        if (ldapGroupsHaveChanged(savedGroups, ldapUser.groups)) {
            // Update the 'ldap.groups' field now
            userFields.setFieldValue(context, "ldap.groups", StringUtils.join(ldapUser.groups.toArray(new String[ldapUser.groups.size()]), "\n"));
            catdvUser.setFields(userFields.toFieldArray());

            updateUser = true;
        }

        // This check comes after the groups field has been changed in memory. Because the save
        // happens below, a user without a valid role is never stored or updated.
        if (validRoleFound == false)
            throw new LDAPException("You are not a member of the necessary group(s) that allows you to log onto CatDV Server");

        // Save user if necessary
        if (updateUser) {
            return PermissionsData.saveLoginUser(context, catdvUser);
        } else
            return catdvUser;
    }

    /**
     * A null or empty stored value always counts as changed. The split on "\n" must match the
     * separator used by the join in logon.
     */
    private static boolean ldapGroupsHaveChanged(String ldapGroupsFieldValue, Set<String> ldapGroups) {
        if (StringUtils.isNullOrEmpty(ldapGroupsFieldValue))
            return true; // we haven't set it before

        Set<String> existingLdapGroups = new HashSet<String>(Arrays.asList(ldapGroupsFieldValue.split("\n")));

        return !SetUtils.areEqual(ldapGroups, existingLdapGroups); // check if they've changed
    }

    private static LDAPUser getLDAPUser(DataContext context, String userPrincipal/* the domain account, 'name@domain' */, String password) throws Exception {
        // Returns LDAPUser

        // Check the server is setup for LDAP
        String ldapUrl = System.getProperty("ldap.url"); // URL to connect to
        if (ldapUrl == null)
            throw new LDAPException("LDAP is not configured on this server (ldap.url not set)");

        // "a@b@c" gives three parts and "name@" gives one, because trailing empty strings are
        // dropped, so both are rejected. "@domain" gives two parts and passes with an empty
        // username.
        String[] usercodeFields = userPrincipal.split("@");
        if (usercodeFields.length != 2)
            throw new LDAPException("Invalid user code format: " + userPrincipal); // should be like 'name@domain'

        String username = usercodeFields[0];
        String domain = usercodeFields[1];
        String domainDN = toDC(domain);

        // ldap.rootDN replaces the DN built from the domain. ldap.useRoots can then replace both,
        // but only when the server reports at least one naming context.
        String ldapRoot = System.getProperty("ldap.rootDN");
        if (ldapRoot != null)
            domainDN = ldapRoot;

        String ldapUseDSERoot = System.getProperty("ldap.useRoots"); // Whether to get the root DSE and use the first root as the base DN
        boolean useLDAPRootDSE = ldapUseDSERoot != null && ldapUseDSERoot.equalsIgnoreCase("true");

        // Choose to use one of two methods for finding the groups that the user is a member of:
        String ldapServerType = System.getProperty("ldap.servertype"); // (AD or OD?)
        // Only an absent value or "AD" selects Active Directory; any other value takes the Open
        // Directory path.
        boolean isActiveDirectory = ldapServerType == null || ldapServerType.equalsIgnoreCase("AD");

        // Connect to LDAP

        DirContext directoryContext = null;
        try {
            // 1) Create directory context (i.e. Active Directory or OpenLDAP) using the supplied credentials
            directoryContext = authenticate(ldapUrl, userPrincipal, password, isActiveDirectory);

            // 2) Get the LDAP server's root naming contexts
            if (useLDAPRootDSE) {
                // listRoot returns an empty list on a NamingException, so a failure here leaves
                // the configured domainDN in place.
                List<LDAPNode> ldapRoots = listRoot(directoryContext);
                if (ldapRoots.size() > 0)
                    domainDN = ldapRoots.get(0).DN; // take the first rootDN because it's not specific in this case
                else
                    System.out.println("Failed to get DSE roots");
            }

            System.out.println("LDAP DN:" + domainDN);

            System.out.println("LDAP successfully authenticated '" + userPrincipal + "'");

            if (isActiveDirectory) {
                // 3) Get LDAP user using Active Directory
                return getActiveDirectoryLDAPUser(context, directoryContext, userPrincipal, username, domain, domainDN);
            } else {
                // 3) Get LDAP user using Open Directory
                return getOpenDirectoryLDAPUser(context, directoryContext, userPrincipal, username, domain, domainDN);
            }
        } catch (AuthenticationException ex) {
            // In NTDS LDAP: 'Invalid login: [LDAP: error code 49 - supplied credential is invalid: [LDAP: error code 52e - Logon failure: unknown user name or bad password.]]'
            // In OpenLDAP: '[LDAP: error code 49 - Invalid Credentials]'
            throw new LDAPException("Invalid LDAP user name or password", ex);
        }
        catch (CommunicationException cex) {
            throw new LDAPException("Failed to connect to LDAP server", cex);
        } finally {
            if (directoryContext != null) {
                // 5) Close directory context
                directoryContext.close();
            }
        }
    }

    private static LDAPUser getActiveDirectoryLDAPUser(DataContext context, DirContext directoryContext, String userPrincipal, String username, String domain, String domainDN) throws Exception {
        // 4) Find the LDAP user in the domainDN using the domain account 'name@domain'
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String ldapUserQueryTemplate = System.getProperty("ldap.userQuery"); // can use ${userPrincipal}, ${username}, ${domain} and ${domainDN}
        if (ldapUserQueryTemplate == null)
            ldapUserQueryTemplate = "(&(userPrincipalName=${userPrincipal})(objectClass=user))";

        // The three values taken from the logon name are filter-escaped; domainDN is substituted
        // as it stands.
        String ldapUserQuery = ldapUserQueryTemplate
                .replace("${userPrincipal}", escapeFilterValue(userPrincipal))
                .replace("${username}", escapeFilterValue(username))
                .replace("${domain}", escapeFilterValue(domain))
                .replace("${domainDN}", domainDN);

        System.out.println("Running LDAP query '" + domainDN + "', '" + ldapUserQuery + "'");
        NamingEnumeration<SearchResult> ne = directoryContext.search(domainDN, ldapUserQuery, controls);
        SearchResult userEntry;
        try {
            // Only the first search result is used; any further matches are ignored.
            if (ne.hasMore() == false) {
                System.out.println("LDAP query returned no results");
                throw new LDAPException("LDAP Error: failed to find user '" + userPrincipal + "' in '" + domainDN + "'");
            }
            userEntry = ne.next();
        } finally {
            ne.close();
        }
        System.out.println("LDAP query returned '" + userEntry.getNameInNamespace() + "'");

        Set<String> groups = new HashSet<String>();
        getActiveDirectoryGroupMembership(directoryContext, userEntry.getNameInNamespace(), groups);

        LDAPUser ldapUser = new LDAPUser();
        ldapUser.userPrincipal = userPrincipal;
        ldapUser.username = username;
        ldapUser.groups = groups;
        return ldapUser;
    }

    // Escapes the characters that have a special meaning in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        StringBuilder buf = new StringBuilder();
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\': buf.append("\\5c"); break;
                case '*': buf.append("\\2a"); break;
                case '(': buf.append("\\28"); break;
                case ')': buf.append("\\29"); break;
                case '\0': buf.append("\\00"); break;
                default: buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * The groups set also serves as the visited set. A group is walked only when its CN is new,
     * which stops membership cycles; a second group with the same CN is neither added nor walked.
     */
    private static void getActiveDirectoryGroupMembership(DirContext directoryContext, String dn, Set<String> groups) throws Exception {
        try {
            String groupMembershipAttribute = System.getProperty("ldap.groupMembershipAttr", "memberOf");
            Attributes memberOfAtts = directoryContext.getAttributes(dn, new String[]{groupMembershipAttribute});
            Attribute memberOf = memberOfAtts.get(groupMembershipAttribute);
            if (memberOf != null) {
                int count = memberOf.size();
                for (int i = 0; i < count; i++) {
                    String groupDN = memberOf.get(i).toString();
                    String groupCN;
                    boolean nameHasSlashes = false;
                    // The Java literal "\\\\" is two backslash characters, which is how an escaped
                    // backslash appears inside a DN string.
                    if (groupDN.contains("/") || groupDN.contains("\\\\")) {
                        // Group names containing '/' or '\' cannot be looked up, so take the name from the DN
                        String[] dnFields = groupDN.split("[=,]");
                        groupCN = dnFields.length > 1 ? dnFields[1] : groupDN;
                        groupCN = groupCN.replace("\\\\", "\\"); // replace \\ => \
                        nameHasSlashes = true;
                    }
                    else {
                        try {
                            Attributes atts = directoryContext.getAttributes(groupDN, new String[]{"CN"});
                            Attribute att = atts.get("CN");
                            groupCN = att.get().toString();
                        }
                        catch (CommunicationException ex) {
                            // Fall back to the first part of the groupDN
                            String[] dnFields = groupDN.split("[=,]");
                            groupCN = dnFields.length > 1 ? dnFields[1] : groupDN;
                        }
                    }

                    if (groups.contains(groupCN) == false) {
                        groups.add(groupCN);

                        System.out.println("'" + dn + "' is memberOf:'" + groupCN + "' (DN='" + groupDN + "')");

                        if (!nameHasSlashes)
                            // Only recursing for groups not seen before prevents cycles
                            getActiveDirectoryGroupMembership(directoryContext, groupDN, groups);
                        else {
                            System.out.println("WARNING: '" + groupDN + "' contains '/' or '\\' and cannot be queried for nested group membership. ");

                        }
                    }
                }
            }
        } catch (NameNotFoundException ex) {
            // Failing gracefully here
            System.out.println("WARNING: Failed to get 'memberOf' attribute from DN='" + dn + "'.\n" + ex.toString());
        }
    }

    /**
     * Every group in the subtree is scanned, and its memberUid values are compared with the
     * username using exact, case-sensitive equality. Groups without memberUid are skipped, and no
     * nested membership is followed.
     */
    private static LDAPUser getOpenDirectoryLDAPUser(DataContext context, DirContext directoryContext, String userPrincipal, String username, String domain, String domainDN) throws Exception {
        System.out.println("Running LDAP query '" + domainDN + "', (|(objectClass=apple-group)(objectClass=posixGroup))");

        Set<String> groups = new HashSet<String>();

        // 1) Get list of groups in directory
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> ne = directoryContext.search(domainDN, "(|(objectClass=apple-group)(objectClass=posixGroup))", controls);
        while (ne.hasMore()) {
            SearchResult groupEntry = ne.next();
            System.out.println("Query returned group: '" + groupEntry.getNameInNamespace() + "'");
            Attributes atts = groupEntry.getAttributes();
            Attribute memberUids = atts.get("memberUid");
            if (memberUids != null) {
                int count = memberUids.size();
                for (int i = 0; i < count; i++) {
                    String memberUid = memberUids.get(i).toString();
                    if (memberUid.equals(username)) {
                        Attribute cn = atts.get("cn");
                        String groupCN = cn.get().toString();
                        groups.add(groupCN);

                        System.out.println("memberOf:'" + groupCN + "'");
                    }
                }
            }
        }

        LDAPUser ldapUser = new LDAPUser();
        ldapUser.userPrincipal = userPrincipal;
        ldapUser.username = username;
        ldapUser.groups = groups;
        return ldapUser;
    }

    public static DirContext authenticate(String ldapUrl, String userPrincipal, String password, boolean isActiveDirectory) throws Exception {
        System.out.println("LDAP authenticate '" + userPrincipal + "' against '" + ldapUrl + "'");

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

        env.put(Context.PROVIDER_URL, ldapUrl);
        // Referrals returned by the server are chased rather than raised as referral exceptions.
        env.put(Context.REFERRAL, "follow"); // Automatically follow LDAPv3 referrals
        // An empty principal gives an anonymous bind. A non-empty principal with an empty password
        // is rejected before any bind is attempted.
        if (userPrincipal.length() > 0) {
            if (password.length() == 0)
                throw new RuntimeException("Missing password");

            // Simple bind using the user principal (domain account 'name@domain')
            env.put(Context.SECURITY_AUTHENTICATION, "simple");

            if (isActiveDirectory) {
                env.put(Context.SECURITY_PRINCIPAL, userPrincipal);
            } else {
                // Open Directory binds with the uid DN built from the user principal
                String securityPrincipal = toUID(userPrincipal);
                env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
            }

            env.put(Context.SECURITY_CREDENTIALS, password);
        } else {
            // Anonymous connection
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }

        return new InitialDirContext(env);
    }

    public static List<LDAPNode> listDirectory(DirContext directoryContext, String directoryDN) throws Exception {
        // Scope 1 is one-level, so only immediate children are returned. Zero count and time
        // limits mean none set by the client, and null returns all attributes.
        SearchControls controls = new SearchControls(1, 0, 0, null, false, false);
        NamingEnumeration<SearchResult> results = directoryContext.search(directoryDN, "(objectClass=*)", controls);

        List<LDAPNode> resultList = new ArrayList<LDAPNode>();
        try {
            while (results.hasMore()) {
                SearchResult sr = results.next();

                resultList.add(new LDAPNode(sr.getName(), sr.getNameInNamespace(), sr.getAttributes()));
            }
        }
        catch (SizeLimitExceededException slex) {
            System.out.println("listDirectory() - SizeLimitExceededException - ignored");
        }
        catch (PartialResultException e) {
            // ignore
        }

        return resultList;
    }

    public static List<LDAPNode> performQuery(DirContext directoryContext, String query, String directoryDN) throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> results = directoryContext.search(directoryDN, query, controls);

        List<LDAPNode> resultList = new ArrayList<LDAPNode>();
        try {
            while (results.hasMore()) {
                SearchResult sr = results.next();

                resultList.add(new LDAPNode(sr.getName(), sr.getNameInNamespace(), sr.getAttributes()));
            }
        }
        catch (SizeLimitExceededException slex) {
            System.out.println("performQuery() - SizeLimitExceededException - ignored");
        }
        catch (PartialResultException e) {
            // ignore
        }

        return resultList;
    }

    public static List<LDAPNode> listRoot(DirContext directoryContext) {
        List<LDAPNode> rootNodes = new ArrayList<LDAPNode>();
        try {
            // The empty name addresses the server's root entry, which lists the naming contexts.
            Attributes ldapServerAttributes = directoryContext.getAttributes("", new String[]{"namingContexts"});
            Attribute namingContextsAttribute = ldapServerAttributes.get("namingContexts");
            if (namingContextsAttribute != null) {
                NamingEnumeration<?> namingContexts = namingContextsAttribute.getAll();
                while (namingContexts.hasMore()) {
                    String namingContextDN = (String) namingContexts.next();
                    Object namingContext = directoryContext.lookup(namingContextDN);
                    if (namingContext instanceof DirContext) {
                        Attributes attributes = ((DirContext) namingContext).getAttributes("");

                        // The display name is the first RDN, e.g. "dc=example,dc=com" gives
                        // "dc=example".
                        rootNodes.add(new LDAPNode(namingContextDN.split(",")[0], namingContextDN, attributes));
                    }
                }
            }
        }
        catch (SizeLimitExceededException e) {
            System.out.println("listRoot() - SizeLimitExceededException - ignored");
        }
        catch (NamingException e) {
            e.printStackTrace();
        }

        return rootNodes;
    }

    /**
     * A null return means no group is required to log on.
     */
    public static String getRequiredGroup() throws Exception {
        // Can be configured to prevent users without a certain group membership from logging on
        return System.getProperty("ldap.requiredgroup");
    }

    public static GroupMapping[] getGroupMap() throws Exception {
        List<GroupMapping> groupList = new ArrayList<GroupMapping>();

        System.out.println("Get map of LDAP Groups to CatDV");
        Properties props = System.getProperties();
        // Keys come through SortedEnumeration, so mappings are built in that order rather than the
        // properties table's hash order. Since logon stops at the first matching mapping, this
        // order decides which role wins.
        Enumeration<String> iter = new SortedEnumeration<String>(props.propertyNames());
        while (iter.hasMoreElements()) {
            String key = iter.nextElement();
            if (key.startsWith("ldap.map.group")) {
                String groups = props.getProperty(key);

                // "ldap.map.group" is 14 characters, so the role key reuses whatever follows it,
                // e.g. "ldap.map.group2" is paired with "ldap.map.catdvrole2".
                String role = props.getProperty("ldap.map.catdvrole" + key.substring(14));

                groupList.add(new GroupMapping(parseGroups(groups), role));

                System.out.println(groups + " -> " + role);
            }
        }

        GroupMapping[] groups = new GroupMapping[groupList.size()];
        groups = groupList.toArray(groups);
        return groups;
    }

    // Takes a ampersand (' && ') separated list of names and parse to array.
    // Replaces "&amp;" with "&"
    private static String[] parseGroups(String ampersandSeparatedGroupList) {
        // The separator includes its spaces, so "A&&B" stays a single name. The split happens
        // before "&amp;" is replaced, which lets a name contain " && ", e.g. "A &amp;&amp; B"
        // becomes "A && B".
        String[] groups = ampersandSeparatedGroupList.split(" && ");
        for (int i = 0; i < groups.length; i++)
            groups[i] = groups[i].replace("&amp;", "&");
        return groups;
    }

    // Creates user field 'ldap.groups' if missing
    // Creates its picklist if missing
    private static void maybeCreateLDAPGroupsField(DataContext context) {
        // 1) Maybe create the field definition
        SFieldDefinition ldapGroupsField = FieldData.getFieldDefinition(context, 6, "ldap.groups");
        // Checked on every logon, so the field and picklist are created at most once while they
        // exist.
        if (ldapGroupsField == null) {
            ldapGroupsField = new SFieldDefinition(-1);
            ldapGroupsField.fieldType = 2;
            ldapGroupsField.fieldGroupID = FieldData.getDefaultFieldGroupID(context, 6);
            ldapGroupsField.valueClassID = null;
            ldapGroupsField.memberOfClassID = 6;

            ldapGroupsField.identifier = "ldap.groups";
            ldapGroupsField.name = "LDAP Groups";

            ldapGroupsField.isList = true;
            ldapGroupsField.isMultivalue = true;
            ldapGroupsField.isEditable = false;
            ldapGroupsField.isSearchable = true;
            ldapGroupsField.isMandatory = false;
            ldapGroupsField.origin = "LDAP";
            ldapGroupsField.userFieldIndex = null;

            FieldData.saveFieldDefinition(context, ldapGroupsField);
        }

        // 2) Maybe create the picklist for the field
        SPicklist ldapGroupsPicklist = FieldData.getPicklist(context, ldapGroupsField.ID); // using the field ID
        if (ldapGroupsPicklist == null) {
            ldapGroupsPicklist = new SPicklist(-1);
            ldapGroupsPicklist.fieldDefID = ldapGroupsField.ID;
            ldapGroupsPicklist.attributeID = null;
            ldapGroupsPicklist.isExtensible = true;
            ldapGroupsPicklist.isKeptSorted = true;
            ldapGroupsPicklist.isLocked = false;
            ldapGroupsPicklist.savesValues = true;
            ldapGroupsPicklist.linkedField = null;
            ldapGroupsPicklist.packedValues = "";

            FieldData.savePicklist(context, ldapGroupsPicklist);
        }
    }

    // e.g. if userPrincipal is "fred@my.example.com", this returns "uid=fred,cn=users,dc=my,dc=example,dc=com"
    // we need the uid or cn to match the name in the OD server, for us to find the account on the OD server. But they should match.
    private static String toUID(String userPrincipal) throws Exception {
        String[] userPrincipalFields = userPrincipal.split("@");
        // "a@b@c" passes this check and uses "b" as the domain.
        if (userPrincipalFields.length < 2)
            throw new Exception("not '@' in userPrincipal");
        String username = userPrincipalFields[0];
        String domainName = userPrincipalFields[1];

        StringBuilder uid = new StringBuilder();
        // Rdn.escapeValue escapes DN special characters in the username, e.g. "a,b" becomes
        // "a\,b".
        uid.append("uid=").append(Rdn.escapeValue(username)).append(",cn=users,").append(toDC(domainName));
        return uid.toString();
    }


    // given dev.example.com, turn into "dc=dev,dc=example,dc=com"
    // also, if you provide a property ldap.prefix, like so: -Dldap.prefix=ou=acme,ou=usa in the startup line, then we would return
    // ou=acme,ou=usa,dc=dev,dc=example,dc=com
    private static String toDC(String domainName) {
        StringBuilder buf = new StringBuilder();
        String ldapPrefix = System.getProperty("ldap.prefix");
        // The prefix is prepended unescaped and comes before the dc parts.
        if (ldapPrefix != null)
            buf.append(ldapPrefix);

        for (String domainPart : domainName.split("\\.")) {
            // Empty parts are skipped, so "example..com" gives "dc=example,dc=com". An empty
            // domain with no prefix gives an empty string.
            if (domainPart.length() != 0) {
                if (buf.length() > 0)
                    buf.append(",");
                buf.append("dc=").append(Rdn.escapeValue(domainPart));
            }
        }
        return buf.toString();
    }
}
