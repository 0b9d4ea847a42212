package com.cytenor.expression;

/** A placeholder of a custom search template; evaluators reject it. */
public record TemplatePlaceholderExpression() implements Expression {
}
