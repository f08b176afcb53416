<#import "template.ftl" as layout>
<@layout.registrationLayout displayMessage=true; section>
    <#if section = "header">
        ${msg("doLogIn")}
    <#elseif section = "form">
        <form id="kc-otp-code-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
            <div class="${properties.kcFormGroupClass!}">
                <label for="verificationCode" class="${properties.kcLabelClass!}">${msg("loginOtpOneTime")}</label>
                <input id="verificationCode" name="verificationCode" type="text" class="${properties.kcInputClass!}" autocomplete="one-time-code" autofocus/>
            </div>
            <div class="${properties.kcFormGroupClass!}">
                <input class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!}" type="submit" value="${msg("doSubmit")}"/>
                <input class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!}" type="submit" name="resend" value="${msg("resendCode")}"/>
                <input class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!}" type="submit" name="cancel" value="${msg("doCancel")}"/>
            </div>
        </form>
    </#if>
</@layout.registrationLayout>
