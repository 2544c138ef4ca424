// Stand-in for the platform's CodeRuleInfo: stands for an entity's code rule; the callers only keep it.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
