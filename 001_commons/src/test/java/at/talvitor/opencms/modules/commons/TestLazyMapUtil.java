/*
 * Tests LazyMapUtil. The map from createMatchPatternMap treats each key as a regular expression
 * and answers whether it matches the fixed string, case-sensitively. getInteger must turn the
 * value 2 in six numeric or String types into the int 2, and reject null with a
 * NullPointerException carrying a fixed message. The default constructor must be hidden.
 */
package at.talvitor.opencms.modules.commons;

import at.talvitor.opencms.testing.lang.ClassTestUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import junit.framework.TestCase;

public class TestLazyMapUtil extends TestCase {
	
	public void testLazyMapUtilMatchPattern() throws Exception{
		Map<String, Boolean> test = LazyMapUtil.createMatchPatternMap("testString");
		assertEquals( test.get("testString").booleanValue(), true);
		// "teststring" differs only in the case of one letter and yields false, so matching is
		// case-sensitive.
		assertEquals(test.get("teststring").booleanValue(), false); // strictly
		assertEquals(test.get("tesString").booleanValue(), false); // strictly
		// ".*String" yields true for "testString", so the key is used as a pattern against the
		// fixed string, not compared literally.
		assertEquals(test.get(".*String").booleanValue(), true); 
		assertEquals(test.get(".*string").booleanValue(), false);
		assertEquals(test.get("test.*").booleanValue(), true);
		assertEquals(test.get("askjlf.*").booleanValue(), false);
	}
	
	public void testGetInteger() throws Exception{
		assertEquals(2, LazyMapUtil.getInteger (Long.valueOf(2))); // Long
		assertEquals(2, LazyMapUtil.getInteger(Integer.valueOf(2))); // Integer
		assertEquals(2, LazyMapUtil.getInteger(Double.valueOf(2))); // Double
		assertEquals(2, LazyMapUtil.getInteger("2")); // String
		assertEquals(2, LazyMapUtil.getInteger(new BigInteger("2"))); // BigInteger
		assertEquals(2, LazyMapUtil.getInteger(new BigDecimal(2))); // BigDecimal
	}
	
	public void testGetIntegerException() throws Exception{
		
		try{
			// The exception message is checked word for word, so changing the text in LazyMapUtil
			// breaks this test.
			assertEquals(2, LazyMapUtil.getInteger(null)); // null
			fail("Null input must throw a NullpointerException");
		}catch(NullPointerException e) {
			assertEquals("intValue == null! Please Check your Expression-Syntax!", e.getMessage());
		}
		
	
	}
    public void testHiddenConstructor() {
        assertTrue(ClassTestUtils.isDefaultConstructorHidden(LazyMapUtil.class));
    }
}
