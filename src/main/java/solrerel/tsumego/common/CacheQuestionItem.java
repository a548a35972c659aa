/*
 * Plain data holder for a cached question: four string keys and its image bytes.
 */
package solrerel.tsumego.common;

public class CacheQuestionItem {
	
	public String questionCd;
	public String packageCd;
	public String packageVer;
	public String levelCd;
	public byte[] imageBytes;
}
