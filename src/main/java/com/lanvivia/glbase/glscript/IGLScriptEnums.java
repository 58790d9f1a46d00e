/*
 * Defines the fixed vocabulary that the script code shares: opcodes, token groups, tokens and
 * built-in functions, plus checks that report an unexpected token through a GLCompileError. Each
 * token carries its source text, its group (null for words such as case, else or in that belong to
 * no group) and whether it is a symbol operator. Each built-in function token takes its text from
 * the matching EGLBuiltinFunction reserved word. Tokens can also collect child tokens at run time
 * through addToken, and checkToken and getTokenString let a parent stand for its children, so
 * those lists must be filled before validation relies on them.
 */
package com.lanvivia.glbase.glscript;

import com.lanvivia.glbase.gllib.GLLog;

import java.util.ArrayList;
import java.util.List;

interface IGLScriptEnums
{
   /**
    * The field exists so that its initializer registers this interface's qualified name with
    * GLLog.addDoNotLogPrefix; the boolean result itself is not read here.
    */
   final static boolean adnlp1 = GLLog.addDoNotLogPrefix("com.lanvivia.glbase.glscript.IGLScriptEnums");

   public enum EGLOpCode
   {
      /**
       * Operation kinds only; no data or behaviour is attached to them here.
       */
      Add,Assign,BuiltinFunction,Call,Compare,Goto,IfFalse,IfTrue,In,IncDec,
      LoadConstant,LoadVar,Mult,Negate,Pop,Push,Return; 
   }

   public enum EGLTokenGroup
   {
      BuiltinFunction,BuiltinType,Delimiter,Ident,Literal,OpAdd,OpAssign,OpComp,
      OpConj,OpIncDec,OpMult,OpUnary,Statement;

      /**
       * Accepts the token only if its group is exactly validTokenGroup, so a token with a null
       * group never passes.
       */
      static void validateToken(GLCompileError compileError,EGLToken token,EGLTokenGroup validTokenGroup)
         throws GLScriptException
      {
         boolean tokenFound = false;
         String validTokens = "";

         // Scans every token both to test membership and to build the expected list in declaration
         // order; for OpConj the list reads "AmpersandAmpersand;BarBar".
         for(EGLToken groupToken : EGLToken.values()) {
            if(groupToken.getTokenGroup() == validTokenGroup) {
               tokenFound = tokenFound || (token == groupToken);
               // Uses enum constant names joined by ";", while the offending token is shown by its
               // source text, so a bad token for OpAdd gives "> is not valid;
               // expected:Minus;Plus".
               validTokens += (validTokens.length() == 0 ? "" : ";") + groupToken.toString();
            }
         }
         if(!tokenFound) {
            compileError.error(token._value + " is not valid; expected:" + validTokens);
         }
      }
   }

   public enum EGLToken
   {
      /**
       * Arguments are the source or display text, the token group and whether the token is a
       * symbol operator.
       */
      AddElement(EGLBuiltinFunction.AddElement.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      // "&&"
      AmpersandAmpersand("&&",EGLTokenGroup.OpConj,true),
      AsBoolean(EGLBuiltinFunction.AsBoolean.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      AsNum(EGLBuiltinFunction.AsNum.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      AsString(EGLBuiltinFunction.AsString.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      Asterisk("*",EGLTokenGroup.OpMult,true),
      AsteriskEquals("*=",EGLTokenGroup.OpAssign,true),
      BarBar("||",EGLTokenGroup.OpConj,true),
      Boolean("boolean",EGLTokenGroup.BuiltinType,false),
      /**
       * Case, CaseRegExp, Default, Else, EOF, In, StatementBlock and Unknown have no group, so
       * group-based validation never accepts them.
       */
      Case("case",null,false),
      CaseRegExp("casex",null,false),
      CloseBrace("}",EGLTokenGroup.Delimiter,true),
      CloseParen(")",EGLTokenGroup.Delimiter,true),
      Comma(",",EGLTokenGroup.Delimiter,true),
      Colon(":",EGLTokenGroup.Delimiter,true),
      Default("default",null,false),
      Do("do",EGLTokenGroup.Statement,false),
      EventName(EGLBuiltinFunction.EventName.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      EventValueAsBoolean(EGLBuiltinFunction.EventValueAsBoolean.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      EventValueAsNum(EGLBuiltinFunction.EventValueAsNum.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      EventValueAsString(EGLBuiltinFunction.EventValueAsString.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      ExclamationMark("!",EGLTokenGroup.OpUnary,true),
      ExclamationMarkEquals("!=",EGLTokenGroup.OpComp,true),
      Else("else",null,false),
      EOF("EOF",null,false),
      Equals("=",EGLTokenGroup.OpAssign,true),
      EqualsEquals("==",EGLTokenGroup.OpComp,true),
      Exec(EGLBuiltinFunction.Exec.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      ExecReg(EGLBuiltinFunction.ExecReg.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      For("for",EGLTokenGroup.Statement,false),
      GreaterThan(">",EGLTokenGroup.OpComp,true),
      GreaterThanOrEqualTo(">=",EGLTokenGroup.OpComp,true),
      /**
       * Ident, LiteralNumber, LiteralString and StatementBlock hold display text rather than
       * source text, and error messages print that text for them.
       */
      Ident("Identifier",EGLTokenGroup.Ident,false),
      If("if",EGLTokenGroup.Statement,false),
      In("in",null,false),
      IndexOf(EGLBuiltinFunction.IndexOf.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      IndexOfIC(EGLBuiltinFunction.IndexOfIC.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      Length(EGLBuiltinFunction.Length.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      LessThan("<",EGLTokenGroup.OpComp,true),
      LessThanOrEqualTo("<=",EGLTokenGroup.OpComp,true),
      LiteralNumber("Literal number",EGLTokenGroup.Literal,false),
      LiteralString("Literal string",EGLTokenGroup.Literal,false),
      Log(EGLBuiltinFunction.Log.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      LoggingOff(EGLBuiltinFunction.LoggingOff.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      /**
       * matches and matchesIC are comparison operators written as words, so their operator flag is
       * false.
       */
      Matches("matches",EGLTokenGroup.OpComp,false),
      MatchesIC("matchesIC",EGLTokenGroup.OpComp,false),
      Minus("-",EGLTokenGroup.OpAdd,true),
      MinusEquals("-=",EGLTokenGroup.OpAssign,true),
      MinusMinus("--",EGLTokenGroup.OpIncDec,true),
      Num("num",EGLTokenGroup.BuiltinType,false),
      OpenBrace("{",EGLTokenGroup.Delimiter,true),
      OpenParen("(",EGLTokenGroup.Delimiter,true),
      Percent("%",EGLTokenGroup.OpMult,true),
      PercentEquals("%=",EGLTokenGroup.OpAssign,true),
      Plus("+",EGLTokenGroup.OpAdd,true),
      PlusEquals("+=",EGLTokenGroup.OpAssign,true),
      PlusPlus("++",EGLTokenGroup.OpIncDec,true),
      ReplaceAll(EGLBuiltinFunction.ReplaceAll.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      ReplaceAllIC(EGLBuiltinFunction.ReplaceAllIC.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      ReplaceFirst(EGLBuiltinFunction.ReplaceFirst.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      ReplaceFirstIC(EGLBuiltinFunction.ReplaceFirstIC.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      Select(EGLBuiltinFunction.Select.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      Semicolon(";",EGLTokenGroup.Delimiter,true),
      SetAttribute(EGLBuiltinFunction.SetAttribute.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      Slash("/",EGLTokenGroup.OpMult,true),
      SlashEquals("/=",EGLTokenGroup.OpAssign,true),
      Sleep(EGLBuiltinFunction.Sleep.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      StatementBlock("Statement block",null,false),
      String("string",EGLTokenGroup.BuiltinType,false),
      Substring(EGLBuiltinFunction.Substring.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      SubstringFrom(EGLBuiltinFunction.SubstringFrom.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      SubstringTo(EGLBuiltinFunction.SubstringTo.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      Switch("switch",EGLTokenGroup.Statement,false),
      /**
       * Empty text, so getTokenString leaves this token out of expected lists.
       */
      Unknown("",null,false),
      Void("void",EGLTokenGroup.BuiltinType,false),
      WaitForEvent(EGLBuiltinFunction.WaitForEvent.getReservedWord(),EGLTokenGroup.BuiltinFunction,false),
      While("while",EGLTokenGroup.Statement,false),
      XMLAsString(EGLBuiltinFunction.XMLAsString.getReservedWord(),EGLTokenGroup.BuiltinFunction,false);

      private final String   _value;
      private final EGLTokenGroup  _tokenGroup;
      private final boolean  _isOperator;
      /**
       * Not final and filled only through addToken; because enum constants are single shared
       * instances, children added once are seen by every caller.
       */
      private List<EGLToken> _childTokenList;

      /*
         A token is valid if no valid tokens are given, if it is one of them,
         or if it is a child token of one of them.
      */
      static boolean checkToken(EGLToken token,EGLToken... validTokens)
      {
         boolean valid;
         // A null or empty list means any token is accepted.
         if((validTokens == null) || ((validTokens != null) && (validTokens.length == 0))) {
            valid = true;
         }
         else {
            valid = false;
            //
            // Determine if the token is valid
            //
            if(validTokens != null) {
               // Once valid becomes true it stays true for the rest of the loop; otherwise each
               // entry's children are searched, so if X has children [Plus, Minus],
               // checkToken(Minus, X) is true.
               for(EGLToken validToken : validTokens) {
                  if(token == validToken) {
                     valid = true;
                  }
                  if(!valid && (validToken._childTokenList != null)) {
                     valid = validToken._childTokenList.contains(token);
                  }
               }
            }
         }
         return(valid);
      }

      private static CharSequence getTokenString(EGLToken... tokens)
      {
         StringBuilder buf = new StringBuilder(20);
         String sep = "";

         for(EGLToken token : tokens) {
            // A parent is shown by its children's texts rather than its own, and the children are
            // appended only when the parent's own text is non-empty.
            if(token._childTokenList != null) {
               for(EGLToken childToken : token._childTokenList) {
                  if(token._value.length() > 0) {
                     buf.append(sep).append(childToken._value);
                     sep = "/";
                  }
               }
            }
            else if(token._value.length() > 0) {
               // Entries are joined with "/", so (Semicolon, CloseParen) gives ";/)".
               buf.append(sep).append(token._value);
               sep = "/";
            }
         }
         return(buf.toString());
      }

      static void validateToken(GLCompileError compileError,EGLToken token,EGLToken... validTokens)
         throws GLScriptException
      {
         if(!checkToken(token,validTokens)) {
            // Example message: "} is not valid; expected:;/)".
            compileError.error(token._value + " is not valid; expected:" + getTokenString(validTokens));
         }
      }

      static void validateTokenNot(GLCompileError compileError,EGLToken token,EGLToken... invalidTokens)
         throws GLScriptException
      {
         //
         // Determine if the token is valid
         //
         for(EGLToken validToken : invalidTokens) {
            // Each matching entry makes its own error call, so a token listed twice is reported
            // twice if error returns normally.
            if(token == validToken) {
               compileError.error(token._value + " is not valid");
            }
         }
      }

      EGLToken(String value,EGLTokenGroup tokenGroup,boolean isOperator)
      {
         _value = value;
         _tokenGroup = tokenGroup;
         _isOperator = isOperator;
         // Starts without children; the list is created lazily by addToken.
         _childTokenList = null;
      }

      void addToken(EGLToken token)
      {
         if(_childTokenList == null) {
            // Created on the first add with room for 20 entries; duplicates are not filtered, so a
            // child added twice appears twice in expected-token messages.
            _childTokenList = new ArrayList<EGLToken>(20);
         }
         _childTokenList.add(token);
      }

      /*
         Returns true if the token is an operator
      */
      boolean getIsOperator() {return(_isOperator);}

      /**
       * Null for tokens outside every group; EGLTokenGroup.validateToken compares against this
       * value.
       */
      EGLTokenGroup getTokenGroup() {return(_tokenGroup);}

      String getValue() {return(_value);}
   }

   //////////////////////////////////////////////////////////////////////////
   //                                                                      //
   // Built-in functions                                                   //
   //                                                                      //
   //////////////////////////////////////////////////////////////////////////

   public enum EGLBuiltinFunction
   {
      /**
       * Each entry gives the script's reserved word, whether the call may stand alone as a
       * statement, and whether it may appear inside an expression: exec is valid as both, log only
       * as a statement, and asNum only in an expression.
       */
      AddElement("addElement",true,false),AsBoolean("asBoolean",false,true),AsNum("asNum",false,true),
      AsString("asString",false,true),EventName("eventName",false,true),EventValueAsBoolean("eventValueAsBoolean",false,true),
      EventValueAsNum("eventValueAsNum",false,true),EventValueAsString("eventValueAsString",false,true),
      Exec("exec",true,true),ExecReg("execReg",true,false),IndexOf("indexOf",false,true),
      IndexOfIC("indexOfIC",false,true),Length("length",false,true),Log("log",true,false),
      LoggingOff("loggingOff",true,false),ReplaceAll("replaceAll",false,true),ReplaceAllIC("replaceAllIC",false,true),
      ReplaceFirst("replaceFirst",false,true),ReplaceFirstIC("replaceFirstIC",false,true),Select("select",true,false),
      SetAttribute("setAttribute",true,false),Sleep("sleep",true,false),Substring("substring",false,true),
      SubstringFrom("substringFrom",false,true),SubstringTo("substringTo",false,true),WaitForEvent("waitForEvent",true,false),
      XMLAsString("xmlAsString",false,true);

      private final String  _reservedWord;
      private final boolean _validStatement;
      private final boolean _validExpression;

      EGLBuiltinFunction(String reservedWord,boolean validStatement,boolean validExpression)
      {
         _reservedWord = reservedWord;
         _validStatement = validStatement;
         _validExpression = validExpression;
      }

      /**
       * Private, but EGLToken's constants above can still call it because both enums are nested in
       * the same interface.
       */
      private String getReservedWord() {return(_reservedWord);}
      boolean getValidExpression() {return(_validExpression);}
      boolean getValidStatement() {return(_validStatement);}
   }
}
