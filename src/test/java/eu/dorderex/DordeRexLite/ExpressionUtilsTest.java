/*
 * Pins down ExpressionUtils' answers on one-sided curve texts: the shape predicates, their
 * parameter forms, and numeric evaluation together with its NaN and empty-result cases. Each test
 * feeds short strings and checks a single predicate or value.
 */
package eu.dorderex.DordeRexLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The curve rules that rest on the engine's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionUtilsTest {

    @Test
    public void numericMeansNoLetter() {
        assertTrue(ExpressionUtils.isNumeric("5"));
        assertTrue(ExpressionUtils.isNumeric("(1)/(2)"));
        // The empty string counts as numeric, having no letter.
        assertTrue(ExpressionUtils.isNumeric(""));
        assertFalse(ExpressionUtils.isNumeric("x^2-1"));
    }

    @Test
    public void linesAndParabolas() {
        assertTrue(ExpressionUtils.isLinearEquation("y-2x-1"));
        assertTrue(ExpressionUtils.isLinearEquation("x-3"));
        assertFalse(ExpressionUtils.isLinearEquation("y-x^2"));
        // A product of x and y is of second degree, so it is not linear.
        assertFalse(ExpressionUtils.isLinearEquation("xy-1"));
        assertTrue(ExpressionUtils.isParabola("y-x^2+4x-3"));
        assertTrue(ExpressionUtils.isParabola("x-y^2"));
        // Two squares make a circle, not a parabola.
        assertFalse(ExpressionUtils.isParabola("y^2+x^2-4"));
    }

    @Test
    public void circlesEllipsesAndHyperbolas() {
        assertTrue(ExpressionUtils.isCircle("y^2+x^2-4"));
        // Unequal coefficients on the squares make an ellipse rather than a circle.
        assertFalse(ExpressionUtils.isCircle("4y^2+x^2-4"));
        assertTrue(ExpressionUtils.isEllipse("4y^2+x^2-4"));
        assertFalse(ExpressionUtils.isEllipse("y^2+x^2-4"));
        assertTrue(ExpressionUtils.isHyperbola("-y^2+x^2-1"));
        // With no constant term the hyperbola test fails.
        assertFalse(ExpressionUtils.isHyperbola("-y^2+x^2"));
        assertFalse(ExpressionUtils.isHyperbola("y^2+x^2-4"));
        assertTrue(ExpressionUtils.isQuadraticForm("xy-1"));
        assertFalse(ExpressionUtils.isQuadraticForm("y-2x-1"));
        assertTrue(ExpressionUtils.isXYHyperbola("xy-1"));
        assertTrue(ExpressionUtils.isXYHyperbola("xy-x-1"));
        // A plain xy product qualifies; xy^2 does not.
        assertFalse(ExpressionUtils.isXYHyperbola("xy^2-1"));
    }

    @Test
    public void pencilsDropTheirParameter() {
        // k is the parameter letter in each pencil form.
        assertTrue(ExpressionUtils.isPencil("y-kx-1"));
        assertTrue(ExpressionUtils.isLinearWithParam("y-kx-1"));
        assertTrue(ExpressionUtils.isParabolaWithParam("y-kx^2-1"));
        assertTrue(ExpressionUtils.isCircleWithParam("y^2+x^2-4k"));
        assertTrue(ExpressionUtils.isEllipseWithParam("4y^2+x^2-4k"));
        assertTrue(ExpressionUtils.isHyperbolaWithParam("-y^2+x^2-2k"));
        assertFalse(ExpressionUtils.isLinearWithParam("y-x-1"));
    }

    @Test
    public void ruffiniNeedsALetterInTheDivisor() {
        // two terms, neither with a letter
        assertFalse(ExpressionUtils.isRatioOfTwoTerms("(x+1):(2^0.5+1)"));
    }

    @Test
    public void engineValuesAndTheirErrorPaths() {
        assertEquals(0.5, ExpressionUtils.parseDoubleValue("(1)/(2)"), 0);
        // Division by zero, and a square root of -1 (the "\2\" group), come back as NaN rather
        // than throwing.
        assertTrue(Double.isNaN(ExpressionUtils.parseDoubleValue("(1)/(0)")));
        assertTrue(Double.isNaN(ExpressionUtils.parseDoubleValue("\\2\\(-1)@")));
        assertEquals(Arrays.asList(2.0, 1.0, -4.0), ExpressionUtils.parseDoubleList("y^2+x^2-4"));
        assertEquals(2, ExpressionUtils.countChar("x^2y", 'x'));
        // With y = 0, x^2 - 4x + 3 = 0 has the roots 1 and 3, shown as points.
        assertEquals("( 1; 0 ), ( 3; 0 )", ExpressionUtils.formatValue(ExpressionUtils.normalizeExpression("y-x^2+4x-3=0 y=0", false, 200)));
        // With x = 0, y^2 = -4 has no real root, which gives the "SIMy" marker.
        assertEquals("SIMy", ExpressionUtils.formatValue(ExpressionUtils.normalizeExpression("y^2+x^2+4=0 x=0", false, 200)));
        assertFalse(ExpressionUtils.hasNonZeroValue("x-x"));
        assertFalse(ExpressionUtils.hasNonZeroRoot("-4"));
        assertTrue(ExpressionUtils.hasNonZeroRoot("(1)/(2)"));
        // An expression that ends in an operator gives an empty result.
        assertEquals("", MainActivity.calculate("x*"));
    }
}
