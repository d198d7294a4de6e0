/*
 * Includes or skips its body depending on a condition named by one of six attributes. isTrue,
 * isSet and their negated forms evaluate an expression over page-scope attributes, while
 * isParamSet and isParamNotSet test for a request parameter. Each setter overwrites the condition
 * type, name and inversion, so when several are given the last one applied wins. doStartTag
 * decides once, and doAfterBody never repeats the body.
 */
package telvabex.catdv.web.tags;

import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ConditionalTag extends TagSupport {

  private static final long serialVersionUID = 1L;
  private enum ComparisonType {IsTrue, IsSet, IsParamSet};
  private String propertyName = null;
  private ComparisonType comparisonType = ComparisonType.IsTrue;
  private boolean inverted = false;

  public void setIsTrue(String propertyName) throws Exception  {
    this.comparisonType = ComparisonType.IsTrue;
    this.propertyName = propertyName;
    this.inverted = false;
  }

  public void setIsFalse(String propertyName) throws Exception  {
    this.comparisonType = ComparisonType.IsTrue;
    this.propertyName = propertyName;
    this.inverted = true;
  }

  public void setIsSet(String propertyName) throws Exception  {
    this.comparisonType = ComparisonType.IsSet;
    this.propertyName = propertyName;
    this.inverted = false;
  }

  public void setIsNotSet(String propertyName) throws Exception  {
    this.comparisonType = ComparisonType.IsSet;
    this.propertyName = propertyName;
    this.inverted = true;
  }

  public void setIsParamSet(String paramName) throws Exception  {
    this.comparisonType = ComparisonType.IsParamSet;
    this.propertyName = paramName;
    this.inverted = false;
  }

  public void setIsParamNotSet(String paramName) throws Exception  {
    this.comparisonType = ComparisonType.IsParamSet;
    this.propertyName = paramName;
    this.inverted = true;
  }

  @Override
  public int doStartTag() throws JspException {
    boolean conditionIsTrue = false;

    // Expressions are split on || first and then on &&, so && binds tighter and no parentheses are
    // recognised. For example, "a && !b.c || d" is true when a holds and b.c does not, or when d
    // holds. A null property name leaves the condition false.
    if (comparisonType == ComparisonType.IsSet || comparisonType == ComparisonType.IsTrue) {
      if (propertyName != null) {
        String[] orPropertyNames = propertyName.split ("\\|\\|");
        for (String orPropertyName : orPropertyNames) {
          boolean andTermsAreTrue = true;
          String[] andPropertyNames = orPropertyName.split ("&&");
          for (String andPropertyName : andPropertyNames) {
            andTermsAreTrue &= isConditionMet(andPropertyName.trim());
          }
          conditionIsTrue |= andTermsAreTrue;
        }
      }
    } else {
      // Dollar signs are removed, so $id and id test the same request parameter; any value, even
      // an empty one, counts as set.
      conditionIsTrue = pageContext.getRequest().getParameter(propertyName.replace("$","")) != null;
    }

    if (inverted) {
      return (conditionIsTrue) ? SKIP_BODY : EVAL_BODY_INCLUDE;
    } else {
      return (conditionIsTrue) ? EVAL_BODY_INCLUDE : SKIP_BODY;
    }
  }

  /**
   * A leading ! negates a single term. For isTrue the value's toString must parse as true ignoring
   * case, so "TRUE" or Boolean.TRUE pass and "yes" does not; for isSet any non-null value passes.
   */
  private boolean isConditionMet(String propertyName) {
    boolean negated = propertyName.startsWith("!");
    Object propertyValue = getPropertyValue(pageContext, negated ? propertyName.substring(1) : propertyName);

    boolean result;
    if (comparisonType == ComparisonType.IsTrue) {
      result = propertyValue != null && Boolean.parseBoolean(propertyValue.toString());
    } else {
      result = propertyValue != null;
    }

    return negated ? !result : result;
  }

  /**
   * A dotted name walks nested maps starting from a page-scope attribute: user.prefs.theme reads
   * the attribute user as a Map, then its prefs entry as a Map, then its theme entry. A missing
   * link anywhere along the chain yields null.
   */
  private Object getPropertyValue(PageContext pageContext, String propertyName) {
    String[] propertyNameParts = propertyName.split("\\.");
    if (propertyNameParts.length == 1) {
      return pageContext.getAttribute(propertyName.trim());
    } else {
      Map<?,?> container = (Map<?,?>)pageContext.getAttribute(propertyNameParts[0].trim());
      if (container != null) {
        for (int i = 1; i < propertyNameParts.length ; i++) {
          if (i < propertyNameParts.length - 1) {
            container = (Map<?,?>)container.get(propertyNameParts[i].trim());
          } else {
            return (container != null) ? container.get(propertyNameParts[i].trim()) : null;
          }
        }
      }
    }
    return null;
  }

  @Override
  public int doAfterBody() throws JspException {
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

}
