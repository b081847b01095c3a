/*
 * Service agent that routes a call to a stub service instead of the real provider when the
 * thread's mock requests name this contract, implCode and method. Each of the three invoke styles
 * fills in missing argument types, looks for a matching request, and either delegates to the
 * parent or calls the stub's invoke with the original call packed as arguments. makeInvocation
 * also attaches the current mock list to each outgoing invocation it builds, so the receiving
 * provider can keep mocking its own downstream calls.
 */
package com.mivaro.rsf.mock;

import com.mivaro.framework.commons.net.tcp.TcpClientBuilder;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;
import com.mivaro.rsf.consumer.ActiveLimitService;
import com.mivaro.rsf.consumer.Callback;
import com.mivaro.rsf.consumer.CircuitBreakerService;
import com.mivaro.rsf.consumer.CommonExecutorService;
import com.mivaro.rsf.consumer.ConsumerContext;
import com.mivaro.rsf.consumer.DisposableServiceAgent;
import com.mivaro.rsf.consumer.ExecutionContextContainer;
import com.mivaro.rsf.consumer.Executor;
import com.mivaro.rsf.consumer.Future;
import com.mivaro.rsf.consumer.Options;
import com.mivaro.rsf.consumer.ProviderAgentManager;
import com.mivaro.rsf.consumer.Repository;
import com.mivaro.rsf.consumer.ResponseHandler;
import com.mivaro.rsf.consumer.ServiceAgent;
import com.mivaro.rsf.consumer.ServiceAgentImpl;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.serialization.SerializerFactory;
import com.mivaro.rsf.statistic.ConsumerStatisticService;
import com.mivaro.rsf.util.MethodIdUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;
import com.mivaro.rsf.util.WarningService;

import java.util.List;

public class MockServiceAgent extends ServiceAgentImpl {

	private static final String stubServiceInvokeMethodName = "invoke";
	/**
	 * Parameter types of StubService.invoke in order: contract, implCode, method name, arguments,
	 * argument types, stubImplCode; the packed argument arrays below follow this order.
	 */
	private static final Class[] stubServiceInvokeMethodArgTypes = new Class[] {
		String.class,
		String.class,
		String.class,
		Object[].class,
		Class[].class,
		String.class
	};

	/**
	 * These fields, with scmClient, scheduledExecutor, serializerFactory and baseClientBuilder,
	 * are used only to build a DisposableServiceAgent when a mock request names a stub host.
	 */
	protected ConsumerStatisticService statisticService;
	protected CommonExecutorService commonExecutorService;
	protected ExecutionContextContainer contextContainer;
	protected ResponseHandler responseHandler;
	protected Repository repository;
	protected ActiveLimitService activeLimitService;
	protected CircuitBreakerService circuitBreakerService;
	protected WarningService warningService;

	private ConsumerContext consumerContext;
	private SCMClient scmClient;
	private ScheduledExecutor scheduledExecutor;
	private TcpClientBuilder baseClientBuilder;
	private SerializerFactory serializerFactory;

	public MockServiceAgent(ProviderAgentManager providerAgentManager,
			Executor executor,
			ConsumerStatisticService statisticService,
			CommonExecutorService commonExecutorService,
			ExecutionContextContainer contextContainer,
			ResponseHandler responseHandler,
			Repository repository,
			ActiveLimitService activeLimitService,
			CircuitBreakerService circuitBreakerService,
			WarningService warningService,
			SCMClient scmClient,
			ScheduledExecutor scheduledExecutor,
			SerializerFactory serializerFactory,
			ServiceKey serviceKey,
			ConsumerContext consumerContext,
			TcpClientBuilder baseClientBuilder) {
		super(providerAgentManager, executor, serviceKey);
		this.scmClient = scmClient;
		this.statisticService = statisticService;
		this.commonExecutorService = commonExecutorService;
		this.contextContainer = contextContainer;
		this.responseHandler = responseHandler;
		this.repository = repository;
		this.activeLimitService = activeLimitService;
		this.circuitBreakerService = circuitBreakerService;
		this.consumerContext = consumerContext;
		this.warningService = warningService;
		this.serializerFactory = serializerFactory;
		this.scheduledExecutor = scheduledExecutor;
		this.baseClientBuilder = baseClientBuilder;
	}

	@Override
	public Object invoke(String methodName,
			Object[] args,
			Class[] argTypes,
			Options options) throws ServiceException, RSFException {
		// Null argTypes are derived from args so a methodId can still be computed for matching.
		if (argTypes == null) argTypes = getArgTypes(args);
		MockContext.Request request = getMockRequest(methodName, argTypes);
		// No match means an ordinary call through ServiceAgentImpl.
		if (request == null) {
			return super.invoke(methodName, args, argTypes, options);
		}
		ServiceAgent stubServiceAgent = getStubServiceAgent(request);
		// The stub receives the original contract, implCode, method name, arguments and types plus
		// the chosen stubImplCode, and its result is returned as this call's result.
		return stubServiceAgent.invoke(stubServiceInvokeMethodName,
				new Object[]{getContract(), getImplCode(), methodName, args, argTypes, request.stubImplCode},
				stubServiceInvokeMethodArgTypes,
				options);
	}

	@Override
	public void invokeWithCallback(String methodName,
			Object[] args,
			Class[] argTypes,
			Callback callback,
			Options options) throws RSFException {
		if (argTypes == null) argTypes = getArgTypes(args);
		MockContext.Request request = getMockRequest(methodName, argTypes);
		if (request == null) {
			super.invokeWithCallback(methodName, args, argTypes, callback, options);
			return;
		}
		ServiceAgent stubServiceAgent = getStubServiceAgent(request);
		stubServiceAgent.invokeWithCallback(stubServiceInvokeMethodName,
				new Object[]{getContract(), getImplCode(), methodName, args, argTypes, request.stubImplCode},
				stubServiceInvokeMethodArgTypes,
				callback,
				options);
	}

	@Override
	public Future asyncInvoke(String methodName,
			Object[] args,
			Class[] argTypes,
			Options options) throws RSFException {
		if (argTypes == null) argTypes = getArgTypes(args);
		MockContext.Request request = getMockRequest(methodName, argTypes);
		if (request == null) {
			return super.asyncInvoke(methodName, args, argTypes, options);
		}
		ServiceAgent stubServiceAgent = getStubServiceAgent(request);
		return stubServiceAgent.asyncInvoke(stubServiceInvokeMethodName,
				new Object[]{getContract(), getImplCode(), methodName, args, argTypes, request.stubImplCode},
				stubServiceInvokeMethodArgTypes,
				options);
	}

	/**
	 * A non-empty pHost yields a new DisposableServiceAgent on each call, pointed at pSchema,
	 * pHost, pPort and pVersion with a null implCode in its key; otherwise the agent comes from
	 * consumerContext, keyed by StubService and stubImplCode.
	 */
	private ServiceAgent getStubServiceAgent(MockContext.Request request) {
		// 指定了Stub服务地址时, 直接构造一次性的ServiceAgent, 不进入ConsumerContext缓存
		if (StringUtils.isNotEmpty(request.pHost)) {
			ServiceKey serviceKey = new ServiceKey(StubService.class.getName(), null);
			Provider provider = new Provider(request.pSchema, request.pHost, request.pPort, null, null, null, request.pVersion, -1L);
			return new DisposableServiceAgent(
					statisticService,
					commonExecutorService,
					contextContainer,
					responseHandler,
					repository,
					activeLimitService,
					circuitBreakerService,
					warningService,
					serviceKey,
					scmClient,
					scheduledExecutor,
					serializerFactory,
					baseClientBuilder,
					provider);
		}

		ServiceKey serviceKey = new ServiceKey(StubService.class.getName(), request.stubImplCode);
		return consumerContext.getServiceAgent(serviceKey);
	}

	/**
	 * Returns the first request whose contract, implCode and methodId match. An empty implCode on
	 * either side counts as "default", so an agent with implCode "" matches a request whose
	 * implCode is null. Thread entries are checked before global ones.
	 */
	private MockContext.Request getMockRequest(String methodName, Class[] argTypes) {
		List<MockContext.Request> requests = MockContext.getAllRequestsWithGlobalAtS();
		if (requests == null || requests.isEmpty()) {
			return null;
		}
		String implCode = StringUtils.isEmpty(getImplCode()) ? "default" : getImplCode();
		String methodId = MethodIdUtils.getMethodId(methodName, argTypes);
		for (MockContext.Request request : requests) {
			String requestImplCode = StringUtils.isEmpty(request.implCode) ? "default" : request.implCode;
			if (getContract().equals(request.contract) &&
					implCode.equals(requestImplCode) &&
					methodId.equals(request.methodId)) {
				return request;
			}
		}
		return null;
	}

	/**
	 * 注入消费端需要Mock的服务信息
	 */
	@Override
	protected Invocation makeInvocation(String methodName, Object[] args, Class[] argTypes) {
		try {
			Invocation invocation = super.makeInvocation(methodName, args, argTypes);
			// 全局请求，混入每次调用, 并发送至远端
			List<MockContext.Request> requests = MockContext.getAllRequestsWithGlobalAtS();
			if (requests != null && !requests.isEmpty()) {
				invocation.setAttachment(MockContext.MOCK_ATTR_NAME, MockContext.to(requests));
			}
			// 非全局的也尝试注入一下, 如果添加过, 则不会为空
			requests = MockContext.getAllRequestsAtC();
			if (requests != null && !requests.isEmpty()) {
				invocation.setAttachment(MockContext.MOCK_ATTR_NAME, MockContext.to(requests));
			}
			return invocation;
		} finally {
			// The calling-side list is cleared each time this method builds an invocation, so
			// entries from addMockRequest reach only the next outgoing call on this thread.
			MockContext.cleanRequestsAtC();
		}
	}
}
