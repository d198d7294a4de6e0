/*
 * Answers access questions for the current or a given user by evaluating each group's access
 * control list. Every method builds an AccessControlList from a group's acl text and asks it for
 * the rules that apply to the user. Groups without an acl grant nothing, except in the user-0
 * cases. hasPermission tests a permission bit against those rules, getCatalogAccessQuery turns the
 * rules' catalog selectors into query terms, and getGroupsForUser and getGroupPermissions
 * summarise access per group. Clip access takes two steps: rules that apply to a catalog
 * contribute their clip selectors, and getClipPermissions folds those selectors into a permission
 * bitmask.
 */
package telvabex.catdv.server.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.model.AccessControlList;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.shared.CatalogQueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SUser;
import telvabex.util.Log;

public class PermissionManager {

    /**
     * Returns true on the first rule that carries any bit of permission and applies to the
     * catalog. A null current user, or no such rule, gives false. A negative groupID checks every
     * group; otherwise only that group is checked.
     */
    public static boolean hasPermission(DataContext context, int permission, int groupID, int catalogID) {
        LoginUser currentUser = context.getCurrentUser();
        if (currentUser != null) {

            // First, a system admin is allowed to do anything
            if (currentUser.isSystemAdmin()) {
                return true;
            }

            // This call does rather a lot - it's needed when checking against a catalog.  Do lazily.
            SCatalog catalog = null;

            // A user is allowed to do something when a group ACL says they can.
            SGroup[] groups = groupID < 0 ? PermissionsData.getGroups(context) : new SGroup[]{ PermissionsData.getGroup(context, groupID) };
            for (SGroup group : groups) {
                if (group.acl != null) {
                    // Now we need to query the ACL for applicable rules.
                    AccessControlList acl = new AccessControlList(group.acl);
                    AccessControlList.AccessRule[] accessRules = acl.getAccessRulesForUser(currentUser.getUser());
                    for (AccessControlList.AccessRule accessRule : accessRules) {
                        // The test passes when any bit of permission is set in the rule, so for a
                        // mask of several bits one of them is enough.
                        if ((accessRule.permissions & permission) != 0) {
                            // When the target is a catalog, load it so the rule can be checked against it
                            if (catalogID != -1 && catalog == null) {
                                catalog = CatalogData.getCatalog(context, catalogID, false);
                            }
                            if (accessRule.appliesToCatalog(catalog, currentUser.getUser())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a Map of catalog ID -> list of clip selectors that apply to each catalog.
     */
    public static Map<Integer,List<AccessControlList.ClipSelector>> getClipRulesForCatalogs(DataContext context, SCatalog [] catalogs) {

        // A catalog gets an entry as soon as any of its group's rules applies to it, even if no
        // rule has clip selectors. getClipPermissions reads such an empty list, like a missing
        // entry, as full access. Catalogs whose group has no acl get no entry, because
        // getAccessRulesForUser leaves those groups out.
        Map<Integer,List<AccessControlList.ClipSelector>> clipRulesByCatalog = new HashMap<>();

        SUser currentUser = PermissionsData.getUser(context, context.getCurrentUserID());
        Map<Integer, AccessControlList.AccessRule[]> rulesByGroup = getAccessRulesForUser(context);
        for (SCatalog catalog : catalogs) {
            AccessControlList.AccessRule[] accessRules = rulesByGroup.get(catalog.groupID);
            if (accessRules != null) {
                // Now we need to query the ACL for applicable rules.
                for (AccessControlList.AccessRule accessRule : accessRules) {
                    if (accessRule.appliesToCatalog(catalog, currentUser)) {
                        List<AccessControlList.ClipSelector> clipSelectors = clipRulesByCatalog.get(catalog.ID);
                        if (clipSelectors == null) {
                            clipSelectors = new ArrayList<>();
                            clipRulesByCatalog.put(catalog.ID, clipSelectors);
                        }
                        if (accessRule.clipSelectors != null && accessRule.clipSelectors.length > 0) {
                            clipSelectors.addAll(Arrays.asList(accessRule.clipSelectors));
                        }
                    }
                }
            }
        }
        return clipRulesByCatalog;
    }

    /**
     * Builds, for each group whose acl has rules for the current user, the list of catalog terms
     * that limit which catalogs the user sees. Groups with no acl, or with no matching rule, are
     * absent from the map.
     */
    public static Map<Integer,List<CatalogQueryTerm>> getCatalogAccessQuery(DataContext context) {
        Map<Integer,List<CatalogQueryTerm>> queryTermsByGroup = new HashMap<>();

        SUser currentUser = PermissionsData.getUser(context, context.getCurrentUserID());
        SGroup[] groups = PermissionsData.getGroups(context);
        for (SGroup group : groups) {
            if (group.acl != null) {
                List<CatalogQueryTerm> groupTerms = new ArrayList<>();
                AccessControlList acl = new AccessControlList(group.acl);
                AccessControlList.AccessRule[] accessRules = acl.getAccessRulesForUser(currentUser);
                if (accessRules.length > 0) {
                    for (AccessControlList.AccessRule accessRule : accessRules) {
                        // The group then maps to an empty list, and any rules after this one are
                        // not read.
                        if (accessRule.catalogSelectors.length == 0) {
                            // Final, lower priority rule found that matches all catalogs - if we got this far,
                            // it follows that the user has access to all catalogs..
                            groupTerms.clear();
                            break;
                        }
                        for (AccessControlList.CatalogSelector catalogSelector : accessRule.catalogSelectors) {
                            // catalogField stays 0 when the selector names neither a known catalog
                            // property nor a bracketed field that resolves. catalogFieldDefID is
                            // set only in the bracketed case.
                            int catalogField = 0;
                                Integer catalogFieldDefID = null;
                                String field = catalogSelector.field;
                                if (field.equals("catalog.name")) {
                                    catalogField = 1;
                                } else if (field.equals("catalog.comment")) {
                                    catalogField = 2;
                                } else if (field.equals("catalog.userName")) {
                                    catalogField = 3;
                                } else if (field.equals("catalog.groupName")) {
                                    catalogField = 4;
                                } else {
                                    // For a bracketed name, the text between the first "[" and the
                                    // last "]" is looked up; for example "catalog[abc]" looks up
                                    // "abc".
                                    int leftBracket = field.indexOf("[");
                                    int rightBracket = field.lastIndexOf("]");
                                    if (leftBracket != -1 && rightBracket != -1) {
                                        String fieldIdentifer = catalogSelector.field.substring(leftBracket + 1, rightBracket);
                                        SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, 1, fieldIdentifer);
                                        if (fieldDefinition != null) {
                                            catalogField = 5;
                                            catalogFieldDefID = fieldDefinition.ID;
                                        } else {
                                            Log.debug("Catalog field '" + fieldIdentifer + "' - not found - ignoring rule");
                                        }
                                    }
                                }
                                // Each selector value becomes one term, so a selector listing
                                // three values adds three terms for the same field.
                                for (String value : catalogSelector.values) {
                                    // 2 = wildcard match, 1 = exact match
                                    int operator = value.contains("*") ? 2 : 1;
                                    List<CatalogQueryTerm.Param> params = new ArrayList<>();
                                    List<AccessControlList.SelectorToken> tokens = AccessControlList.Selector.tokenizeValue(value);
                                    for (AccessControlList.SelectorToken token : tokens) {
                                        if (token.type == 0) {
                                            // Literal tokens have every "*" replaced by "%"; for
                                            // example "News*" becomes "News%".
                                            params.add(new CatalogQueryTerm.Param(token.value.replaceAll("[*]", "%")));
                                        } else {
                                            // Tokens for the user's name or role become parameters
                                            // with -1 as their second argument. A field identifier
                                            // that cannot be resolved adds no parameter, so the
                                            // term can end up with fewer parameters than tokens.
                                            if (token.value.equals("user.name")) {
                                                params.add(new CatalogQueryTerm.Param(1, -1));
                                            } else if (token.value.equals("user.role")) {
                                                params.add(new CatalogQueryTerm.Param(2, -1));
                                            } else {
                                                // Is this an attribute field?
                                                String fieldIdentifer = token.getFieldIdentifier();
                                                if (fieldIdentifer != null) {
                                                    SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, 6, fieldIdentifer);
                                                    if (fieldDefinition != null) {
                                                        params.add(new CatalogQueryTerm.Param(3, fieldDefinition.ID));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    groupTerms.add(new CatalogQueryTerm(catalogField, catalogFieldDefID, operator, params.toArray(new CatalogQueryTerm.Param[params.size()])));
                                }
                        }
                    }
                    queryTermsByGroup.put(group.ID, groupTerms);
                }
            }
        }
        return queryTermsByGroup;
    }

    /**
     * User 0 gets every group. Any other user gets only the groups whose acl yields at least one
     * rule for them, and an unknown user ID throws.
     */
    public static SGroup[] getGroupsForUser(DataContext context, int userID) {
        List<SGroup> accessibleGroups = new ArrayList<>();
        SGroup[] allGroups = PermissionsData.getGroups(context);
        if (userID == 0) {
            // Special case: System admin can access all groups, even if ACL is used. Avoid evaluating any ACLs.
            return allGroups;
        }
        SUser user =  PermissionsData.getUser(context, userID);
        if (user == null) {
            throw new RuntimeException("User ID:" + userID + " does not exist");
        }
        for (SGroup group : allGroups) {
            if (group.acl != null) {
                AccessControlList acl = new AccessControlList(group.acl);
                AccessControlList.AccessRule[] accessRules = acl.getAccessRulesForUser(user);
                if (accessRules.length > 0) {
                    accessibleGroups.add(group);
                }
            }
        }
        return accessibleGroups.toArray(new SGroup[accessibleGroups.size()]);
    }

    /**
     * Maps each group that has an acl to the current user's rules in it, which may be an empty
     * array; groups without an acl have no key.
     */
    public static Map<Integer, AccessControlList.AccessRule[]> getAccessRulesForUser(DataContext context) {
        Map<Integer,AccessControlList.AccessRule[]> accessRulesByGroup = new HashMap<>();
        SUser currentUser = PermissionsData.getUser(context, context.getCurrentUserID());
        SGroup[] groups = PermissionsData.getGroups(context);
        for (SGroup group : groups) {
            if (group.acl != null) {
                AccessControlList acl = new AccessControlList(group.acl);
                accessRulesByGroup.put(group.ID, acl.getAccessRulesForUser(currentUser));
            }
        }
        return accessRulesByGroup;
    }

    /**
     * A negative userID means every user and a negative groupID every group. For each included
     * group and user, the masks of all applicable rules are ORed together; for example, rules with
     * 0x3 and 0x4 give 0x7. Pairs that end with no bits set are left out.
     */
    public static List<SPermission> getGroupPermissions(DataContext context, int userID, int groupID) {
        List<SPermission> sPermissionList = new ArrayList<>();
        SUser[] users = userID < 0 ? PermissionsData.getUsers(context, -1, false, false) : new SUser[]{PermissionsData.getUser(context, userID)};
        SGroup[] groups = groupID < 0 ? PermissionsData.getGroups(context) : new SGroup[]{PermissionsData.getGroup(context, groupID)};
        for (SGroup group : groups) {
            // Presence of ACL controls access whether or not a user can "see" a group.
            if (group.acl != null || userID == 0) {
                AccessControlList acl = null;
                if (group.acl != null) {
                    acl = new AccessControlList(group.acl);
                }
                for (SUser user : users) {
                    SPermission sPermission = new SPermission();
                    sPermission.groupID = group.ID;
                    sPermission.userID = user.ID;
                    // User 0 gets every permission
                    sPermission.permissions = user.ID == 0 ? 4095 : 0;
                    if (acl != null) {
                        AccessControlList.AccessRule[] accessRules = acl.getAccessRulesForUser(user);
                        for (AccessControlList.AccessRule accessRule : accessRules) {
                            sPermission.permissions |= accessRule.permissions;
                        }
                    }
                    if (sPermission.permissions != 0) {
                        sPermissionList.add(sPermission);
                    }
                }
            }
        }
        return sPermissionList;
    }

    /**
     * clipSelectors stays null when the catalog's group has no acl or none of its rules applies.
     * It becomes an empty list when rules apply but carry no clip selectors. Both cases give 255
     * in the overload below.
     */
    public static Integer getClipPermissions(DataContext context, SClip sClip, SCatalog sCatalog) {
        // For every ACL rule that applies to the catalog (per catalog selectors), collect the clip selectors.
        SUser currentUser = PermissionsData.getUser(context, context.getCurrentUserID());
        SGroup group = PermissionsData.getGroup(context, sCatalog.groupID);
        List<AccessControlList.ClipSelector> clipSelectors = null;
        AccessControlList.AccessRule[] accessRules = group.acl != null ? new AccessControlList(group.acl).getAccessRulesForUser(currentUser) : null;
        if (accessRules != null) {
            // Now we need to query the ACL for applicable rules.
            for (AccessControlList.AccessRule accessRule : accessRules) {
                if (accessRule.appliesToCatalog(sCatalog, currentUser)) {
                    if (clipSelectors == null) {
                        clipSelectors = new ArrayList<>();
                    }
                    if (accessRule.clipSelectors != null && accessRule.clipSelectors.length > 0) {
                        clipSelectors.addAll(Arrays.asList(accessRule.clipSelectors));
                    }
                }
            }
        }
        return getClipPermissions(context, sClip, clipSelectors);
    }

    public static Integer getClipPermissions(DataContext context, SClip sClip, List<AccessControlList.ClipSelector> clipSelectors) {
        // If no selectors, then we have full access
        if (clipSelectors != null) {
            if (clipSelectors.size() == 0) {
                return 255;
            } else {
                SUser currentUser = PermissionsData.getUser(context, context.getCurrentUserID());
                // Example: selector A with mask 0x03 matches the clip and selector B with mask
                // 0x0C does not. The set mask is 0x0F and the granted mask 0x03, so the result is
                // (0xFF & ~0x0F) | 0x03 = 0xF3.
                int permissionsSetMask = 0;
                int permissionsGrantedMask = 0;
                for (AccessControlList.ClipSelector clipSelector : clipSelectors) {
                    permissionsSetMask |= clipSelector.permissionMask;
                    // A matching selector's bits are granted even if another selector covering the
                    // same bits does not match.
                    if (clipSelector.matchesClip(context, sClip, currentUser)) {
                        permissionsGrantedMask |= clipSelector.permissionMask;
                    }
                }
                // Bits not covered by any selector are granted, as are the bits of selectors that match the clip.
                return (255 & ~permissionsSetMask) | permissionsGrantedMask;
            }
        } else {
            // No clip rules at all - that means user is allowed to do everything
            return 255;
        }
    }
}
