/*
 * A list node holding one object, set by its constructor.
 */
package com.valsalia.sql;

class ValueNode extends com.valsalia.global.ListNode
{
Object value2;
ValueNode(Object originValue){
	this.value2 = originValue;
}
}
